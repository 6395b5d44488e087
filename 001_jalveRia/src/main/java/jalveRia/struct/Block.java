/*
 * Represents one contiguous byte range inside a piece, kept as inclusive first and last offsets,
 * with a download status and the peer connection recorded as its writer. BlockContainer creates
 * blocks, keeps them sorted by offset and moves them through the FREE, REQUESTED, PENDING and
 * DOWNLOADED states with the setters, while the range comparisons let it binary-search that sorted
 * list.
 */
package jalveRia.struct;

import jalveRia.PeerConnection;

public class Block {

	public static final byte FREE                                      = 0;
	public static final byte REQUESTED                                 = 1;
	public static final byte PENDING                                   = 2;
	public static final byte DOWNLOADED                                = 3;
	
	private PeerConnection   _writer;
	private int              _blockStatus;
	/**
	 * Both ends are inclusive, so a block at offset 64 with size 64 holds first=64 and last=127.
	 */
	private int              _first, _last;
	
	Block(int offset, int size) throws Exception {
		this(FREE, offset,size);
	}
	Block(int status, int offset, int size) throws Exception {
		_blockStatus      = status;
		_first            = offset;
		_last             = offset+size-1;
		if ((offset < 0) && (size < 1)) 
			throw new Exception("Error creating block offset="+offset+",size="+size);
	}
	protected int first()      { return _first;          }
	protected int last()       { return _last;           }
	
	protected int getOffset()  { return _first;          }
	/**
	 * Adds one back because last is inclusive: (64,127) gives 127+1-64 = 64.
	 */
	protected int getSize()    { return _last + 1 - _first;       }

	protected int getStatus()             { return _blockStatus; }
	
	protected boolean isFree()      {
		if ( _blockStatus == FREE )       return true;
		else                              return false;
	}
	protected void    setFree()       { _blockStatus = FREE; }
	protected boolean isRequested() {
		if ( _blockStatus == REQUESTED )  return true;
		else                              return false;
	}
	protected void setRequested()   { _blockStatus = REQUESTED; }
	
	protected boolean isPending()   {
		if ( _blockStatus == PENDING )       return true;
		else                                 return false;
	}
	protected void setPending()     {         _blockStatus = PENDING;    }
	
	protected boolean isDownloaded() {
		if ( _blockStatus == DOWNLOADED ) return true;
		else                              return false;
	}
	protected void    setDownloaded()   {
		_blockStatus = DOWNLOADED;        
	}
	
	/**
	 * Compares by reference identity, not equals(), so only the very same connection object
	 * matches.
	 */
	protected boolean isWriter( PeerConnection pc)   { 
		if ( _writer == pc)   return true; else return false;
	}
	protected void setWriter( PeerConnection pc)     {
		_writer = pc;
	}
	/**
	 * Matches on the range alone and ignores status and writer, so a fresh probe Block with the
	 * same offset and size finds the stored one.
	 */
	protected boolean equals_to(Block b) { 
		if (( _first  == b._first ) &&  ( _last == b._last) ) return true; 
		else return false;
	}
	/**
	 * Both ends must be strictly smaller, so ranges that partly overlap or share an endpoint, such
	 * as (0,63) and (0,127), are neither less nor greater, which getBlock reports as an overlap.
	 */
	protected boolean less_than(Block b) { 
		if (( _first  <  b._first ) &&  ( _last <  b._last) ) return true; 
		else return false;
	}
	protected boolean greater_than(Block b) {
		if (( _first  >  b._first ) &&  ( _last > b._last) ) return true; 
		else return false;
	}
	public String toString() {
		String status = ""; 
		switch ( _blockStatus ) {
	        case FREE:
	        	status = "FREE";
	            break;
	        case REQUESTED:
	        	status = "REQUESTED";
	            break;
	        case PENDING:
	        	status = "PENDING";
	            break; 
	        case DOWNLOADED:
	        	status = "DOWNLOADED";
	            break; 
	        // Any value outside the four constants prints as FREE.
	        default:
	        	status = "FREE";
		}			               
		return "block=("+first()+","+last()+"):"+status;
	}
}
