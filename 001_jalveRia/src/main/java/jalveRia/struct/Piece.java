package jalveRia.struct;

import jalveRia.PeerConnection;
import jalveRia.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * A Piece is a collection of Blocks. The piece class keeps track of whether a Piece is free, completed or
 * being downloaded, and counts the bytes of its Blocks per state. Also the piece is responsible for finding
 * a block to download. Access to the state is guarded by a read-write lock.
 *
 * @see BlockContainer
 * @see Block
 * @see Request
 */


public class Piece implements Comparable<Object> {
    private Logger logger = Logger.getLogger(Piece.class);

    /** The size of the Piece (in Bytes) */
    private final int _pieceSize;

    /** The index(number) of the Piece (in [0..NOF Pieces]) */
    private final int _pieceIndex;

    /** The Number of bytes successfully downloaded for this Piece */
    private int _bytesDownloaded;

    /** The Number of bytes received but not yet verified */
    private int _bytesPending;

    /** The Number of bytes requested but not yet received */
    private int _bytesRequested;

    /** The Number of bytes free (not downloaded, not pending, not requested) */
    private int _bytesFree;

    /** Indicates if this Piece is being checked */
    private boolean _isBeingChecked;

    /** Indicates if this Piece is complete (downloaded successfully & hash is verified) */
    private boolean _isChecked;

    /** The maximum size of a Block of this piece */
    private int _defaultBlockSize;

    /** The collection of Blocks encapsulated by this Piece */
    private BlockContainer _bc;

    /**
     * Read write lock used to ensure thread safety.
     */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();


    /** A random order in which to fetch the next block of this piece */
    private ArrayList<Integer> _selectionOrder;
    private Iterator<Integer> _selectionIndex;


    /**
     * public Constructor for Piece
     *
     * @param pieceIndex Index of the Piece (in [0..NOF Pieces])
     * @param pieceSize  The number of bytes of the Piece
     * @param blocksize  The size of a Block of this Piece (in bytes) used for transfers
     */
    public Piece(int pieceIndex, int pieceSize, int blocksize) {
        // copy the data
        _pieceIndex = pieceIndex;
        _defaultBlockSize = blocksize;
        // _pieceSize must be set before clear(), which copies it into _bytesFree.
        _pieceSize = pieceSize;

        //initialize all other members through the clear function
        clear();
    }

    /**
     * Resets all blocks and counters to the free state. Only visible inside the Class for easy state switching.
     * No Locking is done here, so callers have to hold the write lock.
     */
    private void clear() {
        logger.trace("Marking all BLOCKS as FREE");
        // Replacing the container drops every block state and writer at once; the counters below
        // are reset to match, with all bytes free and none requested, pending or downloaded.
        _bc = new BlockContainer();

        _bytesRequested = 0;
        _bytesPending = 0;
        _bytesDownloaded = 0;
        // The four byte counters start with a sum of _pieceSize. The set methods move a block's
        // bytes from one counter to another, which keeps that sum.
        _bytesFree = _pieceSize;

        // Resetting both flags lets a freed piece be checked again, because setBeingChecked
        // returns true once more.
        _isBeingChecked = false;
        _isChecked = false;
    }

    /**
     * Indicates whether the piece is free (has no downloaded, pending or requested bytes corresponding to it)
     * @return true if the piece is free.
     */
    public boolean isFree() {
        _lock.readLock().lock();
        boolean result = false;
        try {
            // Compares against the whole size, so a single requested, pending or downloaded byte
            // makes the piece non-free.
            result = ( _bytesFree == _pieceSize );
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }

    public boolean hasBlockToDownload (boolean endgame) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            // in endgame mode requested blocks count too, otherwise only free ones
            if ( endgame ) {
                // Requested bytes still count in endgame, because findBlockToDownload may then
                // hand out an already requested block a second time.
                result = ( _bytesFree > 0 ) || ( _bytesRequested > 0 );
            }
            else {
                result = ( _bytesFree > 0 );
            }
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Frees all blocks and puts piece in free state.
     */
    public void setFree() {
        _lock.writeLock().lock();
        try {
            // Downloaded blocks are discarded as well. clear() relies on the write lock being held
            // here.
            clear();
        }
        finally {
            _lock.writeLock().unlock();
        }
    }

    /**
     * Checks that all blocks are downloaded successfully
     * We do not check here if any of the blocks are 'checked'
     * (ie. we have not completed SHA-1 verification for this piece) as this
     * will be known from the value of the _isChecked member.
     *
     * @return true if the piece is completely downloaded
     */
    public boolean isDownloaded() {
        _lock.readLock().lock();
        boolean result = false;
        try {
            // Only the byte count is compared; the hash result is kept separately in _isChecked.
            result = ( _bytesDownloaded == _pieceSize );
            logger.trace( "_bytesDownloaded="+_bytesDownloaded+" _pieceSize="+_pieceSize);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    };


    /**
     * @return true if the piece has completed downloading and SHA-1 verification.
     */
    public boolean isChecked() {
        _lock.readLock().lock();
        boolean result = false;
        try {
            result = _isChecked;
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Marks all blocks of this Piece as downloaded and checked.
     */
    public void setDownloadedAndChecked() {
        _lock.writeLock().lock();
        try {
            _bc.setDownloaded();
            // The counters are set directly rather than through block transitions, so they always
            // sum to _pieceSize afterwards.
            _bytesDownloaded = _pieceSize;
            _bytesRequested = 0;
            _bytesPending = 0;
            _bytesFree = 0;

            // Setting _isBeingChecked as well makes a later setBeingChecked() return false, so
            // callers using it as a test-and-set do not start another check.
            _isBeingChecked = true;
            _isChecked = true;
            logger.trace("Piece is checked");
        }
        finally {
            _lock.writeLock().unlock();
        }
    }


    /**
     * Indicates whether the specified Block was committed by the specified PC
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     * @param pc        The peer connection that is query to the BlockMap
     *
     * @return true if specifed Block is committed by the Peer Connection
     */

    public boolean isBlockWriter(int offset, int length, PeerConnection pc) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            // The lookup uses a Block built from offset and length as its key. Any exception is
            // logged and the answer stays false; the other isBlock methods behave the same way.
            result = _bc.getBlock(new Block(offset, length)).isWriter(pc);
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Indicates whether the specified Block is downloaded
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if specifed Block is downloaded
     */
    public boolean isBlockDownloaded(int offset, int length) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            result = _bc.getBlock(new Block(offset, length)).isDownloaded();
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Marks a Block as downloaded.
     *
     * @param diskreq  The disk request that contains all information about the block data
     *
     * @return true if the block is marked downloaded.
     */
    public boolean setBlockDownloaded(DiskRequest diskreq) {
        boolean result = false;
        _lock.writeLock().lock();
        try {
            // The block is located by the offset and size of the disk request, so these must match
            // the block as it was handed out.
            Block b = _bc.getBlock( new Block( diskreq.getOffset(), diskreq.getSize() ) );
            if( b != null ) {
                // Only a pending block moves bytes into _bytesDownloaded; free and requested
                // blocks are refused and return false.
                switch( b.getStatus() ) {
                    case Block.FREE : // free
                        logger.warn("Could not mark a FREE BLOCK to DOWNLOADED");
                        break;
                    case Block.REQUESTED : // requested
                        logger.warn("Could not mark a REQUESTED BLOCK to DOWNLOADED");
                        break;
                    case Block.PENDING : // pending
                        // Bytes move from pending to downloaded, which leaves the counters' sum
                        // unchanged.
                        _bytesPending -= diskreq.getSize();
                        logger.trace("Marking a PENDING BLOCK to DOWNLOADED");
                        _bytesDownloaded += diskreq.getSize();
                        b.setDownloaded();
                        if( !b.isWriter( diskreq.getPc() ) ) {
                            logger.warn("Committed PC different than Pending PC!");
                        }
                        // The committing connection becomes the writer even if another connection
                        // had the block pending; the mismatch is only logged.
                        b.setWriter(diskreq.getPc());
                        result = true;
                        break;
                    case Block.DOWNLOADED : // downloaded
                        // A second write of a downloaded block returns true but adds no bytes, so
                        // duplicate data cannot push _bytesDownloaded past _pieceSize.
                        logger.warn("Marking a DOWNLOADED BLOCK to DOWNLOADED");
                        if( !b.isWriter( diskreq.getPc() ) ) {
                            logger.warn("Committed PC different than Pending PC!");
                        }
                        b.setWriter(diskreq.getPc());
                        result = true;
                        break;
                }
            } else {
                logger.warn("Did not got a matching Block for " + diskreq + "not found");
            }
        }
        catch( Exception e ) {
            logger.error( e );
        }
        finally {
            _lock.writeLock().unlock();
        }
        return result;
    }



    /**
     * Indicates whether the specified Block is pending
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if specifed Block is pending
     */
    public boolean isBlockPending(int offset, int length) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            result = _bc.getBlock(new Block(offset, length)).isPending();
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Marks a Block as Pending. This is called when data for a corresponding
     * block has been received but not yet verified. A Block should only
     * be set to Pending if it was previously marked Requested.
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if pending was set
     */
    public boolean setBlockPending(int offset, int length, PeerConnection pc) {
        boolean result = false;
        _lock.writeLock().lock();
        try {
            // There is no null check here. If the lookup yields null, getStatus() throws, the
            // catch below logs it, and result stays false.
            Block b = _bc.getBlock( new Block(offset, length) );
                switch (b.getStatus()) {
                    case Block.FREE : // free
                        // Data for a block that was never requested is still accepted, with a
                        // warning, and its bytes leave the free count.
                        _bytesFree -= length;
                        logger.warn("Marking a FREE BLOCK to PENDING");
                         _bytesPending += length;
                        b.setPending();
                        // The sending connection is recorded so that setBlockDownloaded can
                        // compare it with the committing one.
                        b.setWriter(pc);
                        result = true;
                        break;
                    case Block.REQUESTED : // requested
                        _bytesRequested -= length;
                        logger.trace("Marking a REQUESTED BLOCK to PENDING");
                         _bytesPending += length;
                        b.setPending();
                        b.setWriter(pc);
                        result = true;
                        break;
                    case Block.PENDING : // pending
                        // Data arriving for a block that is already pending or downloaded is
                        // refused, and the method returns false.
                        logger.warn("Could not mark a PENDING BLOCK to PENDING");
                        break;
                    case Block.DOWNLOADED : // downloaded
                        logger.warn("Could not mark a DOWNLOADED BLOCK to PENDING");
                        break;
                }
        }
        catch (Exception e) {
            logger.error(e);
        }
        finally {
            _lock.writeLock().unlock();
        }
        return result;
    }


    /**
     * Indicates whether the specified Block is requested
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if specifed Block is requested
     */
    public boolean isBlockRequested(int offset, int length) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            result = _bc.getBlock(new Block(offset, length)).isRequested();
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    /**
     * Marks a Block as requested.
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return none
     */
    private void setBlockRequested(int offset, int length) throws Exception {
        // This method takes no lock and declares Exception, so callers must hold the write lock
        // and handle the failure themselves.
        Block b = _bc.getBlock( new Block(offset, length) );
            switch (b.getStatus()) {
                case Block.FREE : // free
                    // Counters move only for a free block; blocks in any other state keep their
                    // counts.
                    _bytesFree -= length;
                    logger.trace("Marking a FREE BLOCK to REQUESTED");
                    _bytesRequested += length;
                    break;
                case Block.REQUESTED : // requested
                    logger.warn("Marking a REQUESTED BLOCK to REQUESTED");
                    break;
                case Block.PENDING : // pending
                    logger.warn("Could not mark a PENDING BLOCK to REQUESTED");
                    break;
                case Block.DOWNLOADED : // downloaded
                    logger.warn("Could not mark a DOWNLOADED BLOCK to REQUESTED");
                    break;
            }
            b.setRequested();
    }


    /**
     * Indicates whether the specified Block is free.
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if specifed Block is free
     */
    public boolean isBlockFree(int offset, int length) {
        _lock.readLock().lock();
        boolean result = false;
        try {
            result = _bc.getBlock(new Block(offset, length)).isFree();
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Marks a Block as free.
     *
     * @param offset        The offset within the Piece of the Block
     * @param length        The length of the Block in bytes
     *
     * @return true if mark free was succesful.
     */
    public boolean setBlockFree(int offset, int length) {
        boolean result = false;
        _lock.writeLock().lock();
        try {
            Block b = _bc.getBlock( new Block( offset, length ) );
                switch (b.getStatus()) {
                    case Block.FREE : // free
                        // An already free block counts as success, so freeing the same block twice
                        // returns true.
                        logger.warn("Marking a FREE BLOCK to FREE");
                        result = true;
                        break;
                    case Block.REQUESTED : // requested
                        _bytesRequested -= length;
                        logger.trace("Marking a REQUESTED BLOCK to FREE");
                        _bytesFree += length;
                        b.setFree();
                        result = true;
                        break;
                    case Block.PENDING : // pending
                        // Pending or downloaded bytes are never returned to the free pool here;
                        // setFree() discards the whole piece instead.
                        logger.warn("Could not mark a PENDING BLOCK to FREE");
                        break;
                    case Block.DOWNLOADED : // downloaded
                        logger.warn("Could not mark a DOWNLOADED BLOCK to FREE");
                        break;
                }
        }
        catch (Exception e) {
            logger.error(e);
        }
        finally {
            _lock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Finds a block to download. This function also sets the status of the newly assigned block to requested.
     * A free block is searched first; only in endgame mode an already requested block may be chosen as well.
     *
     * @param endgameMode In endgame mode, we might potentially have duplicate requests on the pieces.
     * @return A new Request Object or null if no block to download is found.
     */
    public synchronized Request findBlockToDownload(boolean endgameMode, PeerConnection pc) {

        Request req = null;
        // Both the monitor and the write lock are held, so two connections cannot pick the same
        // free block at the same time.
        _lock.writeLock().lock();

        try {
            // The first pass looks at free blocks only. The second pass runs only in endgame and
            // also allows already requested blocks, so a request may go out twice.
            Block newblock = _bc.getFreeOrRequestedBlock(_defaultBlockSize, _pieceSize, false );
            if( newblock == null && endgameMode ) {
                newblock = _bc.getFreeOrRequestedBlock(_defaultBlockSize, _pieceSize, true );
            }

            // When both passes find nothing, null is returned, meaning nothing is left to request
            // in this piece.
            if ( newblock != null ) {
                req = new Request( _pieceIndex, newblock.getOffset(), newblock.getSize(), endgameMode );
                setBlockRequested(newblock.getOffset(), newblock.getSize());
            }
        }
        catch( Exception e ) {
            logger.error(e);
        }
        finally {
            _lock.writeLock().unlock();
        }

        return req;
    }

    /* access functions */

    public int getPieceNumber() {
        // Fixed at construction, so it is read without the lock.
        return _pieceIndex;
    }

    public int getPieceSize() {
        return _pieceSize;
    }

    public int getCompletedBytes() {
        _lock.readLock().lock();
        int result = 0;
        try {
            result = _bytesDownloaded;
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }


    public boolean isComplete() {
        // Reports byte completion only; a complete piece may still be waiting for its hash check
        // or fail it (see isChecked).
        return isDownloaded();
    }


    public int completedRatio() {
        _lock.readLock().lock();
        int result = 0;
        try {
            // Integer division rounds down. For example, 1023 of 1024 bytes gives 99, so 100 is
            // reached only when every byte is downloaded; the one piece of an empty file is 100.
            result = _pieceSize == 0 ? 100 : (100 * _bytesDownloaded) / _pieceSize;
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Sets the Piece to being checked.
     * @return true if flag was not set before.
     */
    public boolean setBeingChecked() {
        boolean result = false;
        _lock.writeLock().lock();
        try {
            // Test-and-set under the write lock: among concurrent callers exactly one gets true,
            // and that caller should run the check.
            if( _isBeingChecked ) {
                result = false;
            } else {
                result = true;
            }
            _isBeingChecked = true;
        }
        finally {
            _lock.writeLock().unlock();
        }
        return result;
    }

    /**
     * Returns boolean indicating if the piece is being checked
     *
     * @return true if the Piece is being checked for correctness of hash.
     */
    public boolean isBeingChecked() {
        boolean result = false;
        _lock.readLock().lock();
        try {
            result = _isBeingChecked;
        }
        finally {
            _lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Compare 2 Pieces according to completed percentage.
     * @param o the piece that we want to compare relative to our piece
     * @return -1, 0 or 1 if this piece is less, equally or more completed
     */
    @Override
    public int compareTo (Object o) {
        // Sorts in ascending order of completion, so the least completed piece comes first.
        // Anything that is not a Piece compares equal.
        if (o instanceof Piece) {
            Piece piece = (Piece)o;
            if (completedRatio() < piece.completedRatio()) {
                return -1;
            }
            else if (completedRatio() > piece.completedRatio()) {
                return 1;
            }
        }
        return 0;
    }
}
