/*
 * Describes a file split into fixed-size pieces: its name, size, whole-file digest, piece size,
 * per-piece digests and a list of replica PFNs. The constructor taking only a path and name, and
 * createAttributes, read the file on disk to derive the piece count, the last piece size and every
 * digest. The other constructor and setAttributes take known values and derive only the piece
 * count and last piece size. The static hex helpers turn digests into lowercase strings and back.
 * addPFN and deletePFN edit the replica list, and addPFN skips duplicates.
 */
package jalveRia.rls;

import jalveRia.properties.GTParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GTAttributes{

	private static Logger logger = Logger.getLogger(GTAttributes.class);
	
	private String _lfn;
	private long _filesize;
	private String _filehashtype;
	private String _filehash;
	private int _piecesize;
	private String _piecehashtype;
	private String[] _pieceshash;
	/**
	 * PFNs holding copies of the file; addPFN creates the list on first use and skips equal
	 * strings.
	 */
	private ArrayList<String> _replicas; // used by DRLS2
	/**
	 * _nbPieces and _lastpiecesize are derived together: a 1000-byte file in 300-byte pieces gives
	 * 4 pieces, the last of 100 bytes.
	 */
	private int _nbPieces;
	private int _lastpiecesize;


	// default constructor
	public GTAttributes() {
	}
	
	// compute the attributes from the file content
	public GTAttributes(String path, String lfn ) {
		// The piece size comes from the "piece.size" parameter, while the digest types are fixed
		// to MD5 for the file and SHA1 for pieces.
		_piecesize = GTParameters.getInt("piece.size");
		_filehashtype = "MD5";
		_piecehashtype = "SHA1";
		String filename = path + File.separator + lfn;
		_lfn = lfn;
		setReplicas(new ArrayList<String>());

		File file = new File(filename);
		_filesize = file.length();

		// A file shorter than a piece becomes a single piece of its own size. An empty file makes
		// the piece size 0, and countPieces makes it one piece of 0 bytes.
		if(_filesize < _piecesize){
			_piecesize = (int) _filesize;
			logger.warn("Piece size ("+_piecesize+" bytes) is adjusted " +
					"beacause is less than the file size ("+_filesize+" bytes).");
		}
		
		setNbPieces(countPieces(_filesize, _piecesize));	
		// The long cast makes the multiplication happen in long, so a large file cannot overflow
		// int before the subtraction; for 900 bytes in 300-byte pieces this gives 900-2*300=300.
		_lastpiecesize = (int)(_filesize-(long)(_nbPieces-1)*_piecesize);
		
		// A failure is only printed, and any digest not yet computed stays null.
		try {
			_filehash = hashFileContents(file, _filehashtype);
			setPieceshash(piecesHash(file));
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}

		logger.trace("filehash=" + _filehash + 
				",filesize=" + _filesize +
				",piecesize=" + _piecesize +
				",nbPieces=" + _nbPieces);
		for (int i=0; i<_nbPieces; i++){
			logger.trace("piecehash[" + i + "]=" + _pieceshash[i]);
		}

	}

	// build the attributes from already known values, without file content
	public GTAttributes(String path, String lfn, long filesize, String filehashtype,
			String filehash, int piecesize, String piecehashtype, String[] pieceshash,
			ArrayList<String> replicas) {
		String filename = path + File.separator + lfn;
		_lfn = lfn;
		_filesize = filesize;
		// Null hash types default to MD5 and SHA1, and a piece size of 0 or less becomes 1 before
		// the clamp below. With a 5000-byte file, piece size 0 gives 5000 pieces of 1 byte.
		_filehashtype = (filehashtype==null ? "MD5" : filehashtype );
		_filehash = filehash;
		_piecesize = (piecesize<=0 ? 1 : piecesize);

		if(_filesize < _piecesize){
			_piecesize = (int) _filesize;
			logger.warn("Piece size ("+_piecesize+" bytes) is adjusted " +
					"beacause is less than the file size ("+_filesize+" bytes).");
		}
		
		_piecehashtype = (piecehashtype==null ? "SHA1" : piecehashtype );
		_pieceshash = pieceshash;
		_replicas = replicas;

		_nbPieces = countPieces(_filesize, _piecesize);
		_lastpiecesize = (int)(filesize-(long)(_nbPieces-1)*_piecesize);
		if(_filesize < _piecesize){
			_piecesize = (int) _filesize; 
		}

		logger.trace("filehash=" + filehash + 
				",filesize=" + filesize +
				",piecesize=" + piecesize +
				",nbPieces=" + _nbPieces);
		if(pieceshash != null){
			for (int i=0; i<pieceshash.length; i++)
				logger.trace("piecehash[" + i + "]=" + pieceshash[i]);
		}
		if(replicas != null){
			for(int i=0; i<replicas.size(); i++)
				logger.trace("replicas[" + i + "]=" + replicas.get(i));
		}

	}

	/**
	 * Refills this same instance from the file on disk and returns it. Unlike the reading
	 * constructor, it takes the piece size and hash types as arguments and only logs a short file
	 * instead of clamping.
	 */
	public GTAttributes createAttributes(String path, String lfn, String fileHashType, int pieceSize, String piecesHashType, ArrayList<String> replicas) {
		
		String filename = path + File.separator + lfn;
		
		setLfn(lfn);
		setFilehashtype(fileHashType==null ? "MD5" : fileHashType );		
		setPiecesize(pieceSize);				
		setPiecehashtype(piecesHashType==null ? "SHA1" : piecesHashType );		
		setReplicas(replicas);						
		File file = new File(filename);
		setFilesize(file.length());

		// The piece size stays unchanged here, and countPieces still yields one piece: a 100-byte
		// file with 300-byte pieces gives 100/300=0 plus 1 for the remainder, and a last piece of
		// 100 bytes.
		if(_filesize < _piecesize){
			logger.error("Piece size ("+_piecesize+" bytes) is less than " +
					"the file size ("+_filesize+" bytes).");
		}
		setNbPieces(countPieces(_filesize, _piecesize));
		_lastpiecesize = (int)(_filesize-(long)(_nbPieces-1)*_piecesize);

		try {
			setFilehash(hashFileContents(file, _filehashtype));
			setPieceshash(piecesHash(file));
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}		
		return this;
	}

	/**
	 * Overwrites every field from known values without reading the file. The piece hashes are
	 * stored as given and are not checked against the piece count.
	 */
	public GTAttributes setAttributes(String path, String lfn, long filesize, String fileHashType, String filehash, int piecesize, String piecesHashType, String[] pieceshash, ArrayList<String> replicas) {
		
		setLfn(lfn);
		setFilesize(filesize);	
		setFilehashtype(fileHashType==null ? "MD5" : fileHashType );
		setFilehash(filehash);
		
		// Here the piece size is clamped to the file size; a resulting 0 leaves one piece of 0
		// bytes, as in the constructors.
		if(filesize < piecesize){
			logger.error("Piece size ("+piecesize+" bytes) is less than " +
					"the file size ("+filesize+" bytes).");
			piecesize = (int) filesize;
		}
		
		setPiecesize(piecesize);
				
		setPiecehashtype(piecesHashType==null ? "SHA1" : piecesHashType );
		setPieceshash(pieceshash);
		
		setNbPieces(countPieces(filesize, piecesize));
		
		_lastpiecesize = (int)(filesize-(long)(_nbPieces-1)*_piecesize);
		
		setReplicas(replicas);						
		
		return this;
	}
	


	/**
	 * Ceiling division of the file size by the piece size. A piece size of 0, which an empty file
	 * gets, makes one piece of 0 bytes, since DiskManager needs one piece at least.
	 */
	static int countPieces(long filesize, int piecesize) {
		// For example, 1000 bytes in 300-byte pieces gives 1000/300=3, plus 1 for the 100-byte
		// remainder, so 4 pieces.
		return piecesize==0 ? 1 : (int)(filesize/piecesize+(filesize%piecesize==0 ? 0 : 1));
	}

	/**
	 * The whole file is read in blocks and hashed to a lowercase hex string.
	 */
	public static String hashFileContents(File file, String hashtype) throws NoSuchAlgorithmException, IOException {
		// Create a message digest.
		MessageDigest md = MessageDigest.getInstance(hashtype);
		md.reset();

		// Read the file block by block and update the digest with each block.
		try (FileInputStream streamer = new FileInputStream(file)) {
			// The file is read in 64 KiB blocks, and the loop ends when read returns -1 at end of
			// file.
			byte[] byteArray = new byte[65536];
			int n;
			while ((n = streamer.read(byteArray)) > 0)
				md.update(byteArray, 0, n);
		}

		// Finish off the digest calculation.
		return bytesToHex(md.digest());
	}

	/**
	 * Reads the pieces in order from the start of the file and returns one hex digest per piece.
	 * The reset after each digest makes every hash cover only its own piece. _nbPieces,
	 * _piecesize, _lastpiecesize and _piecehashtype must be set before this is called.
	 */
	private String[] piecesHash(File file) throws IOException, NoSuchAlgorithmException{

		String[] hashes = new String[_nbPieces];
		
		byte[] piece = new byte[_piecesize];
		
		// Create a message digest.
		MessageDigest md = MessageDigest.getInstance(_piecehashtype);
		md.reset();

		// Read all the text from the file into a byte[].
		FileInputStream streamer = new FileInputStream(file);
		
		// Update the digest with the text from the file and hash it.
		for(int i=0; i<_nbPieces; i++){
			// The last buffer is resized so its digest covers only the remaining bytes, not a full
			// piece.
			if(i==_nbPieces-1){
				piece = new byte[_lastpiecesize];
			}
			streamer.read(piece);
			md.update(piece);
			hashes[i] = bytesToHex(md.digest());
			md.reset();
		}
		streamer.close();

		return hashes;
	}

	/**
	 * Each byte becomes two lowercase characters, so a 16-byte MD5 digest gives 32 characters.
	 */
	public static String bytesToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			buf.append(byteToHex(data[i]));
		}
		return (buf.toString());
	}

	public static String byteToHex(byte data) {
		StringBuffer buf = new StringBuffer();
		// A byte is widened to int with its sign extended, so the mask after the shift is needed:
		// 0xAB becomes 0xFFFFFFAB, and >>>4 then &0x0F gives 0xA, so "ab".
		buf.append(toHexChar((data >>> 4) & 0x0F));
		buf.append(toHexChar(data & 0x0F));
		return buf.toString();
	}

	private static char toHexChar(int i) {
		if ((0 <= i) && (i <= 9)) {
			return (char) ('0' + i);
		} else {
			// Values 10 to 15 map to 'a' to 'f', which keeps the output lowercase.
			return (char) ('a' + (i - 10));
		}
	}

	/**
	 * Reverses bytesToHex by reading two characters per byte, and accepts either letter case.
	 */
	public static byte[] hexToBytes(String input) {
		int length = input.length() / 2;
		byte[] output = new byte[length];
		int k = 0;

		for (int i = 0; i < input.length(); i += 2) {
			output[k++] = hexToByte(input.charAt(i), input.charAt(i + 1));
		}

		return output;
	}

	private static byte hexToByte(char high, char low) {
		// For example, 'f','f' gives 15*16+15=255, which is cast to the byte -1.
		return (byte) (hexCharToInt(high) * 16 + hexCharToInt(low));
	}

	private static int hexCharToInt(char c) {
		if ((c >= '0') && (c <= '9')) {
			return c - '0';
		} else if ((c >= 'A') && (c <= 'F')) {
			return c - 'A' + 10;
		} else if ((c >= 'a') && (c <= 'f')) {
			return c - 'a' + 10;
		} else {
			// Any character that is not a hex digit counts as 0.
			return 0;
		}
	}

	
	// Getters
	public String getLfn(){
		return _lfn;
	}
	
	public long getFilesize(){
		return _filesize;
	}
	
	public String getFilehashtype(){
		return _filehashtype;
	}
	
	public String getFilehash(){
		return _filehash;
	}
	
	public int getPiecesize(){
		return _piecesize;
	}
	public int getLastPiecesize(){
		return _lastpiecesize;
	}
	public String getPiecehashtype(){
		return _piecehashtype;
	}
	
	public String[] getPieceshash(){
		return _pieceshash;
	}

	public ArrayList<String> getReplicas(){
		return _replicas;
	}
	
	public int getNbPieces() {
		return _nbPieces;
	}

	// Setters
	private void setLfn(String lfn){
		_lfn = lfn;
	}
	
	private void setFilesize(long filesize){
		_filesize = filesize;
	}
	
	private void setFilehashtype(String filehashtype){
		_filehashtype = filehashtype;
	}
	
	private void setFilehash(String filehash){
		_filehash = filehash;
	}
	
	private void setPiecesize(int piecesize){
		_piecesize = piecesize;
	}
	
	private void setPiecehashtype(String piecehashtype){
		_piecehashtype = piecehashtype;
	}
	
	private void setPieceshash(String[] pieceshash){
		_pieceshash = pieceshash;
	}
	
	private void setNbPieces(int nbPieces) {
		_nbPieces = nbPieces;
	}

	public void setReplicas(ArrayList<String> replicas){
		_replicas = replicas;
	}

	/**
	 * contains uses equals, so a PFN already listed with the same text is not added again.
	 */
	public void addPFN(String pfn){
		if(_replicas == null){
			_replicas = new ArrayList<String>();
		}
		
		if(!_replicas.contains(pfn)){
			_replicas.add(pfn);
		}
	}

	public void deletePFN(String pfn){
		if(_replicas.contains(pfn)){
			_replicas.remove(pfn);
		}
	}
	
	/**
	 * Lists the replica URLs along with the file fields but leaves out the piece hashes.
	 */
	public String toString(){
		return "lfn: " + getLfn() + "\nfile hash type: " + getFilehashtype() 
				+ "\nfile hash: " + _filehash	+ "\nfilesize: " + _filesize
				+ "\npiece size: " + _piecesize + "\nurls: " + _replicas.toString();
	}
	
	/**
	 * Prints a digest string and then its round trip through hexToBytes and bytesToHex, which for
	 * lowercase hex is the same text.
	 */
	public static void main(String[] arg){
		String str = "783a1d8b6c78bceb0e35eae190dcc0a6";
		System.out.println(str);
		byte[] tmp = hexToBytes(str);
		System.out.println(bytesToHex(tmp));
	}
	
}
