/*
 * Describes one unit of disk work. A check request carries only a piece number, while a write
 * request also carries a block offset, the data buffer and the peer connection it came from.
 */
package jalveRia.struct;

import jalveRia.PeerConnection;

import java.nio.ByteBuffer;

public class DiskRequest {

	public static final int		REQUEST_CHECK			 = 0;
	public static final int		REQUEST_WRITE			 = 1;

	private int 			_index      	;
	private int 			_blockOffset	;
	private int				_blockSize      ;
	private ByteBuffer		data			;
	private PeerConnection	pc 				;

	private int				reqType			; // WRITE = 1, CHECK = 0

	public DiskRequest(int pieceNumber){
		_index          = pieceNumber;
		_blockOffset		= 0;
		_blockSize     	= 0;
		data			= null;
		pc				= null;
		reqType			= REQUEST_CHECK;
	}

	public DiskRequest(int pieceNumber, int offset, ByteBuffer data, PeerConnection pc){
		_index          = pieceNumber;
		_blockOffset		= offset;
		// The size is fixed from the buffer's remaining bytes at construction, so consuming the
		// data later leaves getSize unchanged.
		_blockSize      = data.remaining();
		this.data		= data;
		this.pc			= pc;
		reqType			= REQUEST_WRITE;
	}	

	public int getPieceNumber(){
		return this._index;
	}
	
	public int getOffset() {
		return this._blockOffset;
	}
	
	public boolean hasRemaining() {
		return this.data.hasRemaining();
	}
	
	public int getSize() {
		return this._blockSize;
	}
	
	public ByteBuffer getData() {
		return this.data;
	}

	public PeerConnection getPc() {
		return pc;
	}
	
	public boolean isWriteRequest() {
		if (reqType == REQUEST_WRITE) return true; else return false;
	}
	
	public boolean isCheckRequest() {
		if (reqType == REQUEST_CHECK) return true; else return false;
	}
	
	public String toString() {
		switch (reqType) {
			case REQUEST_CHECK: 
				return "diskrequest #"+_index;
			case REQUEST_WRITE: 
				// Prints an inclusive byte range: piece 5 with offset 16384 and size 16384 gives
				// "diskrequest #5:16384->32767".
				return "diskrequest #"+_index+":"+_blockOffset+"->"+(_blockOffset + _blockSize-1);
			default: 
				return "error diskrequest type" ;
		}
	}
}
