package jalveRia;

import jalveRia.rls.GTAttributes;

import org.apache.log4j.Logger;

/**
 * This class holds information about an active request (either sent from the local client to a remote peer or
 * viceversa) for a specific {@link Block}:
 * 		* Piece index
 * 		* Block offset
 * 		* Block size
 *  
 */
public class Request {

	/**
	 * In seconds, matching the whole-second timestamps below.
	 */
	public static int EXPIRATION_TIME = 5;

	private static Logger logger = Logger.getLogger(Request.class);

	private int _pieceindex;
	private int _blockoffset;
	private int _blocksize;

	// used to set aside old requests
	private long _timeCreated;

	private boolean _endgame;

	public Request(int index, int offset, int size, boolean endgame) {
		_pieceindex = index;
		_blockoffset = offset;
		_blocksize = size;
		_endgame = endgame;
		// Whole seconds, truncated from milliseconds.
		_timeCreated = System.currentTimeMillis() / 1000;
	}

	
	/*** Checks whether current request is valid
	 * 
	 * @param gtAttr [GTAttributes] instance containing all parameters of a GTorrent client
	 * @return True when request is valid, False otherwise
	 */
	public boolean checkRequest(GTAttributes gtAttr) {
		if(_pieceindex < 0){
			logger.error("Request not valid: " + this + ", piece index < 0");
			return false;
		}
		if(_pieceindex >= gtAttr.getNbPieces()){
			logger.error("Request not valid: " + this + ", piece index greater than total pieces (" + gtAttr.getNbPieces() + ")");
			return false;
		}
		int piecesize = gtAttr.getPiecesize();
		// The last piece may be shorter, so its own size bounds the checks.
		if(_pieceindex == gtAttr.getNbPieces() - 1)
			piecesize = gtAttr.getLastPiecesize();
		if(_blockoffset < 0){
			logger.error("Request not valid: " + this + ", block offset < 0");
			return false;
		}
		if(_blockoffset > piecesize){
			logger.error("Request not valid: " + this + ", block offset > piecesize (" + piecesize + ")");
			return false;
		}
		if(_blocksize < 0){
			logger.error("Request not valid: " + this + ", block size < 0");
			return false;
		}
		// The long cast keeps offset + size from overflowing int before the comparison. With
		// piecesize 16384, offset 16000 and size 384, the last byte is 16383, which is accepted.
		if((long) _blockoffset + (long) _blocksize - 1 >= piecesize){
			logger.error("Request not valid: " + this + ", block goes beyond piecesize (" + piecesize + ")");
			return false;
		}
		return true;
	}

	/**
	 * Checks if local peer has been waiting too much to receive a block from remote peer
	 */
	public synchronized boolean hasExpired() {
		// Both times are truncated to seconds and the test is strict. With 5, a request expires
		// once the second counts differ by 6 or more. A request created at 10.9 s and checked at
		// 16.0 s differs by 6 and expires after only 5.1 s.
		if (((System.currentTimeMillis() / 1000) - _timeCreated) > EXPIRATION_TIME)
			return true;
		return false;
	}

	/**
	 * Resets the 'time requested' parameter
	 */
	public synchronized void reSetTime() {
		_timeCreated = System.currentTimeMillis() / 1000;
	}

	public int getIndex() {
		return _pieceindex;
	}

	public int getOffset() {
		return _blockoffset;
	}

	public int getSize() {
		return _blocksize;
	}

	/**
	 * Identity is piece, offset and size only. The endgame flag and creation time are ignored.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Request))
			return false;
		Request otherRequest = (Request) o;
		if (otherRequest._pieceindex != _pieceindex)
			return false;
		if (otherRequest._blockoffset != _blockoffset)
			return false;
		if (otherRequest._blocksize != _blocksize)
			return false;
		return true;
	}

	public boolean isEndgame() {
		return _endgame;
	}

	public String toString() {
		// Shows the inclusive byte range: offset 0, size 16384 prints "0->16383".
		return "piece #" + _pieceindex + ":" + _blockoffset + "->"
				+ (_blockoffset + _blocksize - 1);
	}
}
