/*
 * Builds length-prefixed peer messages in ByteBuffers and decodes string payloads from them. Each
 * builder takes a buffer from the shared ByteBufferPool (piece uses the caller's), writes a 4-byte
 * length that excludes itself, a one-byte id from PeerState and the payload, then sets limit to
 * the message end and position to 0 so the buffer is ready to send. Builders also store the id in
 * msgType and keep the buffer, so an instance describes the last message it built; isPiece and
 * matchPieceRequest read that state. Strings travel as an int char count followed by two-byte
 * chars, written by putString and read by getString and getArrayList.
 */
package jalveRia.messages;

import jalveRia.DownloadManager;
import jalveRia.PeerState;
import jalveRia.Request;
import jalveRia.struct.ByteBufferPool;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Messages {
	private ByteBuffer buffer;
	private byte msgType;
	/**
	 * Total message sizes in bytes including the 4-byte prefix, so the prefix written is the size
	 * minus 4; e.g. REQUEST 17 = prefix 4 + id 1 + three ints 12, giving a prefix value of 13.
	 * PIECE counts only the header before the block.
	 */
	public class Length {
		public static final int KEEPALIVE	= 4;
		public static final int CHOKED 		= 5;
		public static final int UNCHOKED	= 5;
		public static final int INTERESTED	= 5;
		public static final int UNINTERESTED	= 5;
		public static final int HAVE 		= 9;
		public static final int BITFIELD 	= 5;
		public static final int REQUEST 	= 17;
		public static final int PIECE 		= 13; // plus l'actual length of the block which is variable
		public static final int CANCEL 		= 17; // same as request
	}
	private Logger logger = Logger.getLogger(Messages.class);
	
	public Messages () {
		msgType = PeerState.INVALID;
	}
	
	public ByteBuffer keepAlive() {
		msgType = PeerState.KEEPALIVE;
		// "keepAlive: <len=0000>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.KEEPALIVE);
		// clear sets position 0 and limit to capacity, so a pooled buffer's leftover position or
		// limit cannot misplace or stop the writes; every builder below does the same.
		buffer.clear();
		buffer.putInt(Length.KEEPALIVE-4);
		// Setting limit then position 0 exposes exactly the message bytes; a keep-alive is only
		// the zero prefix, with no id.
		buffer.limit(Length.KEEPALIVE);
		buffer.position(0);
		logger.trace("Created message keepAlive");
		return buffer;
	}
	public ByteBuffer choke() {
		msgType = PeerState.CHOKED;
		// "choke: <len=0001><id=1>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.CHOKED);
		buffer.clear();
		buffer.putInt(Length.CHOKED-4).put(PeerState.CHOKED);
		buffer.limit(Length.CHOKED);
		buffer.position(0);
		logger.trace("Created message choke");
		return buffer;
	}
	public ByteBuffer unchoke() {
		msgType = PeerState.UNCHOKED;
		// "unchoke: <len=0001><id=2>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.UNCHOKED);
		buffer.clear();
		buffer.putInt(Length.UNCHOKED-4).put(PeerState.UNCHOKED);
		buffer.limit(Length.UNCHOKED);
		buffer.position(0);
		logger.trace("Created message unchoke");
		return buffer;
	}
	public ByteBuffer interested() {
		msgType = PeerState.INTERESTED;
		// "interested: <len=0001><id=3>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.INTERESTED);
		buffer.clear();
		buffer.putInt(Length.INTERESTED-4).put(PeerState.INTERESTED);
		buffer.limit(Length.INTERESTED);
		buffer.position(0);
		logger.trace("Created message interested");
		return buffer;
	}
	public ByteBuffer notInterested() {
		msgType = PeerState.UNINTERESTED;
		// "notInterested: <len=0001><id=4>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.UNINTERESTED);
		buffer.clear();
		buffer.putInt(Length.UNINTERESTED-4).put(PeerState.UNINTERESTED);
		buffer.limit(Length.UNINTERESTED);
		buffer.position(0);
		logger.trace("Created message notInterested");
		return buffer;
	}
	public ByteBuffer have(int index) {
		msgType = PeerState.HAVE;
		// "have: <len=0005><id=5><piece index>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.HAVE);
		buffer.clear();
		buffer.putInt(Length.HAVE-4).put(PeerState.HAVE).putInt(index);
		buffer.limit(Length.HAVE);
		buffer.position(0);
		logger.trace("Created message have, piece #" + index);
		return buffer;
	}
	public ByteBuffer bitfield(DownloadManager dm) {
		msgType = PeerState.BITFIELD;
		// "bitfield: <len=0001+X><id=6><bitfield>"
		int msgsize = Length.BITFIELD + (dm.getPiecesNumber()+7)/8;
		buffer = ByteBufferPool.getInstance().getFreeBuffer(msgsize);
		buffer.clear();
		buffer.putInt(msgsize-4).put(PeerState.BITFIELD);
		// Writes the bitfield from position 5 and puts the position back there; limit and position
		// are set just after.
		makeBitfield(dm);
		buffer.limit(msgsize);
		buffer.position(0);
		logger.trace("Created message bitfield");
		return buffer;
	}
	public ByteBuffer request(int index, int begin, int length) {
		msgType = PeerState.REQUEST;
		// "request: <len=0013><id=7><index><begin><length>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.REQUEST);
		buffer.clear();
		buffer.putInt(Length.REQUEST-4).put(PeerState.REQUEST).putInt(index).putInt(begin).putInt(length);
		buffer.limit(Length.REQUEST);
		buffer.position(0);
		logger.trace("Created message request");
		return buffer;
	}
	public ByteBuffer request(Request req) {
		msgType = PeerState.REQUEST;
		// "request: <len=0013><id=7><index><begin><length>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.REQUEST);
		buffer.clear();
		buffer.putInt(Length.REQUEST-4).put(PeerState.REQUEST).putInt(req.getIndex()).putInt(req.getOffset()).putInt(req.getSize());
		buffer.limit(Length.REQUEST);
		buffer.position(0);
		logger.trace("Created message request");
		return buffer;
	}

	public ByteBuffer piece(ByteBuffer buf, Request req) {
		msgType = PeerState.PIECE;
		// "piece: <len=0009+X><id=8><index><begin><block>"
		// the length of the block can be 0 if it's a completely empty piece
		int pieceIndex = req.getIndex();
		int blockOffset = req.getOffset();
		int blockSize = req.getSize(); 
		// The caller's buffer is used as is, not cleared. Only bytes 0 to 12 are overwritten with
		// the header; bytes from 13 on are left as the block. The limit is set first, to
		// 13+blockSize, e.g. 16384 gives limit 16397 and prefix 16393; a size of 0 gives a bare
		// header.
		buffer = buf;
		buffer.position(0);
		buffer.limit(Length.PIECE + blockSize);
		buffer.putInt(Length.PIECE + blockSize-4);
		buffer.put(PeerState.PIECE);
		buffer.putInt(pieceIndex);
		buffer.putInt(blockOffset);
		buffer.position(0);
		logger.trace("Created message piece");
		return buffer;
	}
	public ByteBuffer cancel(int index, int begin, int length) {
		msgType = PeerState.CANCEL;
		// "cancel: <len=0013><id=9><index><begin><lenght>"
		buffer = ByteBufferPool.getInstance().getFreeBuffer(Length.CANCEL);
		buffer.clear();
		buffer.putInt(Length.CANCEL-4).put(PeerState.CANCEL).putInt(index).putInt(begin).putInt(length);
		buffer.limit(Length.CANCEL);
		buffer.position(0);
		logger.trace("Created message cancel");
		return buffer;
	}
	public ByteBuffer pex(Vector<String> peerlist) {
		msgType = PeerState.PEX;
		// "pex:<len=0005+X><id=10><nPeers><peerstring1>..."
		if (peerlist == null) peerlist = new Vector<String>();
		// Prefix, id and peer count; each peer then adds 4 for its length plus 2 per char, so
		// peers "ab" and "cde" give 9+8+10 = 27 bytes and a prefix of 23.
		int buffersize = 4+1+4;
		String peer;
		for (int i=0; i<peerlist.size(); i++) {
			peer = peerlist.get(i);
			buffersize += 4;
			buffersize += 2*peer.length();
		}
		buffer = ByteBufferPool.getInstance().getFreeBuffer(buffersize);
		buffer.clear();
		buffer.putInt(buffersize-4).put(PeerState.PEX);
		buffer.putInt(peerlist.size());
		
		for (int i=0; i<peerlist.size(); i++) {
			peer = peerlist.get(i);
			putString(peer);
		}
		buffer.limit(buffersize);
		buffer.position(0);
		
		logger.trace("Created message PEX");
		return buffer;
	}
	
	public ByteBuffer uri(String pfn) {
		msgType = PeerState.URI;
		// "uri: <len=0001+X><id=11><pfn length><pfn chars>"
		int buffersize = 4+1;   //header
		// Same string layout as pex: 4-byte char count plus 2 bytes per char.
		buffersize += 4+2*pfn.length();  // pfn string length+ string
		buffer = ByteBufferPool.getInstance().getFreeBuffer(buffersize);
		buffer.clear();
		buffer.putInt(buffersize-4).put(PeerState.URI);
		putString(pfn);
		buffer.limit(buffersize);
		buffer.position(0);
		logger.trace("Created message URI");
		return buffer;
	}
	
	/**
	 * Writes at the current position; the caller must have sized the buffer for 4 + 2 × length
	 * bytes.
	 */
	private void putString(String str) {
		buffer.putInt(str.length());
		for (int j=0; j<str.length(); j++) {
			buffer.putChar(str.charAt(j));
		}
	}
	
	public static String getString(ByteBuffer request) {
	// Reads from the buffer's current position and advances it past the string.
	int stringSize= request.getInt();
	// Each char takes two bytes, so with 10 bytes left a count above 5, or any negative count,
	// throws BufferUnderflowException before the loop reads anything.
	checkCount(stringSize, request.remaining()/2);
 	StringBuffer sb = new StringBuffer(stringSize);
 	for (int i=0; i<stringSize; i++) {
 		char c= request.getChar();
 		sb.append(c);
 	}
 	return sb.toString();
	}
	
	
	public static Vector<String> getArrayList(ByteBuffer response) {
	int nActiveLFN = response.getInt(); 
	// Each entry needs at least its 4-byte length, so the list count is bounded by remaining/4;
	// each string is then bounded by remaining/2 as in getString.
	checkCount(nActiveLFN, response.remaining()/4);
	Vector<String> lfnlist = new Vector<String>(nActiveLFN);
	for (int i=0; i<nActiveLFN; i++) {
		StringBuffer lfn= new StringBuffer();
		int nLength = response.getInt();
		checkCount(nLength, response.remaining()/2);
		for (int j=0; j<nLength; j++) {
			lfn.append(response.getChar());
		}
		lfnlist.add(lfn.toString());
	}
	return lfnlist;
	}
	
	/**
	 * Shared bound check for the decoders: count must lie in 0..max, otherwise the same exception
	 * a short read would raise is thrown.
	 */
	private static void checkCount(int count, int max) {
		if (count < 0 || count > max) {
			throw new BufferUnderflowException();
		}
	}
	
	public byte getMsgType() {
		return msgType;
	}
	public ByteBuffer getBuffer() {
		return buffer;
	}
	public boolean isPiece() {
		if (msgType==PeerState.PIECE)
			return true;
		else
			return false;
	}
	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	public static boolean matchPieceRequest(Messages msg, Request req) {
		// Relies on msgType, so a buffer set through setBuffer alone does not match unless piece
		// built this instance.
		if(!msg.isPiece()) return false;
		ByteBuffer buffer = msg.getBuffer();
		buffer.position(0);
		// Skips the length prefix and the id to reach index and offset.
		buffer.getInt();
		buffer.get();
		float pieceNumber= buffer.getInt();
		float blockOffset= buffer.getInt();
		// After the 13-byte header, what remains up to the limit set by piece is the block length.
		float blockLength = buffer.remaining();
		// Rewinds so the buffer can still be sent or read from its start.
		buffer.position(0);
		if (pieceNumber==req.getIndex() && blockOffset==req.getOffset() && blockLength==req.getSize()) {
			return true;
		} else {
			return false;
		}
	}
	private void makeBitfield(DownloadManager dm) {
		int nbPieces = dm.getPiecesNumber();
		int pos = buffer.position();
		int bToSend=0;
		
		int i;
		// Bits are packed first piece highest: 8 pieces all checked give 0xFF, and only piece 0
		// checked gives 0x80.
		for (i=0; i<nbPieces; i++) {
			if (i%8 == 0)
				bToSend=0;
			bToSend <<= 1;
			if (dm.isPieceChecked(i))
				bToSend++;
			if (i%8 == 7) {
				buffer.put((byte) bToSend);
			}
		}
		// Pads a last partial byte: with 10 pieces, i ends at 10, the 2 bits gathered are shifted
		// left by 6 into the top of the byte.
		if (i%8 != 0) {
			bToSend <<= (8-i%8);
			buffer.put((byte) bToSend);
		}
		// Restores the start of the bitfield so bitfield2String below reads it back.
		buffer.position(pos);
		logger.debug("local bitfield is <" + bitfield2String(buffer,(nbPieces+7)/8) + ">");
	}
	
	/**
	 * Renders bitfieldsize bytes from the current position as 0/1 digits, high bit first, and
	 * restores the position afterwards.
	 */
	public static String bitfield2String(ByteBuffer buf, int bitfieldsize) {
		int pos = buf.position();
		byte digit;
		StringBuffer str = new StringBuffer(bitfieldsize);
		for (int k=0; k<bitfieldsize; k++) {
			digit = buf.get();
			str.append((digit&0x80)>0?1:0);
			str.append((digit&0x40)>0?1:0);
			str.append((digit&0x20)>0?1:0);
			str.append((digit&0x10)>0?1:0);
			str.append((digit&0x08)>0?1:0);
			str.append((digit&0x04)>0?1:0);
			str.append((digit&0x02)>0?1:0);
			str.append((digit&0x01)>0?1:0);
		}
		buf.position(pos);
		return str.toString();
	}
	
	@Override
	public String toString() {
		return PeerState.MESSAGES[msgType];
	}
	
	public static void main (String [] args) {
		
		int length=32768;
		int pieceNumber=16;
		int offset=65536;
		ByteBuffer buffer = ByteBuffer.allocate(2*length);
		Messages msg = new Messages ();
		
		buffer.position(0);
		buffer.limit(Length.PIECE + length);
		buffer.putInt(Length.PIECE + length-4);
		buffer.put(PeerState.PIECE);
		buffer.putInt(pieceNumber+123);
		buffer.putInt(offset);
	
		Request req = new Request(pieceNumber,offset,length,false);
		if (Messages.matchPieceRequest(msg, req)) {
			System.out.println("true");
		} else {
			System.out.println("false");
		}
	}
}
