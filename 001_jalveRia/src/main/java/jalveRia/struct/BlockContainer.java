/*
 * Hands out sub-ranges of one piece for downloading and keeps the blocks created so far in a list
 * sorted by offset. getFreeOrRequestedBlock looks first for an existing block of exactly the
 * wanted size, then for a gap between blocks, then for room after the last block, and finally
 * falls back to getAnyFreeOrRequestedBlock, which accepts any size. Callers change the returned
 * block's status themselves, and getBlock later finds a stored block by range with a binary search
 * that depends on the sorted order.
 */
package jalveRia.struct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class BlockContainer {

	private Logger logger = Logger.getLogger(BlockContainer.class);
	/**
	 * Kept in offset order: each new block is inserted at the index between its neighbours, and
	 * getBlock relies on this.
	 */
	List<Block> _blocks = null;
	HashSet<Block> _blockshash = null;

	BlockContainer() {
		_blocks = new ArrayList<Block>();
	}
	
	/*************************************************************
	 * Get a new Free or Requested Block  of given size, 
	 * containing the fist offset available.
	 * 
	 * @param blocksize, piecesize, endgame
	 * @return block or null. 
	 * ***************************************************************************** */ 
	public Block getFreeOrRequestedBlock(int blocksize, int piecesize, boolean endgame) throws Exception
	{
		Block bnew=null ;
		int possibleblockoffset=0;
		int possibleblocksize=0;
		
		if (  _blocks.isEmpty() ) {
			// The first block starts at 0 and is cut to the piece size when the block size is
			// larger: blocksize 64 and piecesize 32 give (0,31).
			bnew =new Block(0,blocksize < piecesize?blocksize:piecesize );
			_blocks.add(0,bnew);
			return bnew;
		}
		int i=0;
		Block b=_blocks.get(i++),bnext;
		// In endgame mode a block that is already REQUESTED may be returned again.
		if ( b.getSize() == blocksize && (b.isFree() || ( endgame &&  b.isRequested() ) ) ) return b;
		
		while ( i<_blocks.size() ) {
			bnext=_blocks.get(i);
			if ( bnext.getSize() == blocksize && ( bnext.isFree() || ( endgame &&  bnext.isRequested() ) ) )
				return bnext;
			// Try to find something that is not allocated
			possibleblockoffset=b.last()+1;
			// With neighbours (0,63) and (192,255) the gap starts at 64 and is 192-64 = 128 bytes
			// long.
			possibleblocksize=bnext.first()-possibleblockoffset;
			if (  possibleblocksize >= blocksize  )  {
				// The new block spans the whole gap rather than just blocksize, so the example
				// above yields (64,191); inserting at i keeps the order.
				bnew =new Block(Block.FREE,possibleblockoffset,possibleblocksize);
				_blocks.add(i,bnew);
				return bnew;
			}	
			b=bnext;
			i++;
		}
		if ( b != null  ) {
			possibleblockoffset=b.last()+1;
			// Room after the last block up to the piece end: after (0,63) in a 1024-byte piece
			// this is 960, so a block (64,127) of exactly blocksize is appended.
			possibleblocksize=piecesize-possibleblockoffset;
			if ( possibleblocksize >= blocksize ) {
				bnew =new Block(Block.FREE,possibleblockoffset,blocksize);
				_blocks.add(i,bnew);
				return bnew;
			}	
		}
		return getAnyFreeOrRequestedBlock(blocksize,piecesize,endgame);
	}
	
	/*************************************************************
	 * Get a new Free-Or-Requested Block  of given size, containing the fist offset available.
	 * The first available one is returned.
	 * @param blocksize, piecesize
	 * @return block or null. 
	 * ***************************************************************************** */
	private Block getAnyFreeOrRequestedBlock(int blocksize, int piecesize, boolean endgame) throws Exception 
	{
		Block bnew = null;
		int possibleBlockOffset = 0;
		int possibleBlockSize = 0;
		
		if ( _blocks.isEmpty() ) {
			bnew = new Block(Block.FREE,0,blocksize < piecesize? blocksize : piecesize);
			_blocks.add(0,bnew);
			return bnew;
		}
		int i = 0;
		Block b = _blocks.get(i++);
		
		// Unlike the caller, any size is accepted here, and a gap or tail of a single byte becomes
		// a block.
		if (b.isFree() || (endgame && b.isRequested()) )
			return b;
		
		Block bnext=null;
		while ( i < _blocks.size() ) {
			bnext=_blocks.get(i);
			if (bnext.isFree() || (endgame && bnext.isRequested()) )
				return bnext;
			//<<< Try to find something that is not allocated
			possibleBlockOffset = b.last() + 1;
			possibleBlockSize = bnext.first() - possibleBlockOffset;
			if ( possibleBlockSize>=1 ) {
				bnew = new Block(Block.FREE,possibleBlockOffset,possibleBlockSize);
				_blocks.add(i,bnew);
				return bnew;
			}	
			b=bnext;
			i++;
		}
		if (b != null) {
			possibleBlockOffset = b.last() + 1;
			// With blocksize 64 and a last block ending at 1000 in a 1024-byte piece, the caller
			// found only 1024-1001 = 23 bytes, too few, so this 23-byte tail is returned here.
			possibleBlockSize = piecesize - possibleBlockOffset;
			if (possibleBlockSize >= 1) {
				bnew = new Block(Block.FREE,possibleBlockOffset,possibleBlockSize);
				_blocks.add(i,bnew);
				return bnew;
			}	
		}
		// Reached when no gap or tail is left and no block has a returnable status.
		return null;
	}
	
	public Block getBlock(Block b) 
	{
		// Binary search over the half-open index range [head, tail).
		int head = 0;
		int tail = _blocks.size();
		if (tail == 0) {
			logger.warn("empty list, block not found: "+b);
			return null;
		}
		while (true) {
			int median = 0;
			Block testBlock = null;
			// head may equal size() when the probe lies past the last block, hence the bounds
			// check.
			if (head == tail) {
				if (head < _blocks.size())
					testBlock = _blocks.get(head);
				if (testBlock != null && b.equals_to(testBlock))
					return testBlock;
				logger.warn("block not found: "+b);
				return null;
			}		
			median     = (head + tail) / 2;
			testBlock  = _blocks.get(median);
			if (b.equals_to(testBlock))
				return testBlock;
			// For blocks (0,63),(64,127),(128,191), probing (128,191) tests median 1, moves head
			// to 2, then finds it at median (2+3)/2 = 2.
			if (b.less_than(testBlock))
				tail = median;
			else if (b.greater_than(testBlock))
				head = median + 1;
			else {
				logger.error("block ranges overlab, should not happen : "+b+" and "+testBlock);
				return null;
			}
		}
	}
	
	public void setDownloaded() {
		for (Block block: _blocks) 
			block.setDownloaded();
	}
	
	public void printList() {
		System.out.println("list items:");
		for (Block block: _blocks) {
			System.out.print(block);
		}
		System.out.println("");
		System.out.println("");
	}

	/**
	 * Runs 1000 normal and 1000 endgame allocations of 64-byte blocks in a 1 MiB piece, then looks
	 * every stored block up again through getBlock and counts the results.
	 */
	public static void main(String[] args) {
		try {
			int blocksize=64;
			int piecesize=1024*1024; // 1 M
			BlockContainer bc = new BlockContainer();
			Block b;
			for (int i=0; i<1000;i++) {
				b=bc.getFreeOrRequestedBlock(blocksize,piecesize,false);
				if ( b != null) {
					b.setRequested();
					if ( Math.random()<0.7) b.setPending();
				}
				else 
					System.out.println(i+"- Got block null");
			}
			for (int i=0; i<1000;i++) {
				b=bc.getFreeOrRequestedBlock(blocksize,piecesize,true);
				if ( b != null) {
					b.setRequested();
					if ( Math.random()<0.7) b.setPending();
				}
				else 
					System.out.println(i+"- Got block null");
			}
			System.out.println("Error checking for getBlock!!");
			int correct=0,mismatch=0,notfound=0;
			for ( Block bb : bc._blocks ) {
				b = bc.getBlock(new Block(bb.getOffset(),bb.getSize()));
				if ( b == null )
					notfound++;
				else {
					if ( b.equals_to(bb))
						correct++;
					else 
						mismatch ++;
				}
			}
			System.out.println("Error checking results for getBlock correct: "+ correct +
							   " mismatch: " + mismatch + " notfound: "+ notfound);
			
		}
		catch(Exception e) {e.printStackTrace();}
	}
}
