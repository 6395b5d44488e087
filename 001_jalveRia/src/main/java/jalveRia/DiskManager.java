package jalveRia;

import jalveRia.messages.Messages;
import jalveRia.rls.GTAttributes;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.DiskFile;
import jalveRia.struct.DiskPiece;
import jalveRia.struct.DiskRequest;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The disk manager takes care of checking the files, reading and writing data
 * to disk.
 */
public class DiskManager {
    private static Logger logger = Logger
            .getLogger(DiskManager.class.getName());

    /** possible state */
    public static final int INITIALIZING = 1;

    public static final int ALLOCATING = 2;

    public static final int CHECKING = 3;

    public static final int READY = 4;

    /**
     * Moves from INITIALIZING to ALLOCATING, then to CHECKING only for an existing file, then to
     * READY; the init thread writes it and other threads read it without locking.
     */
    private volatile int state;

    /** size of last piece */
    private int lastPieceSize;

    private boolean pieceHashSupport;

    /** parser of attribute file in GTLS format */
    private GTAttributes gtAttr;
    
    /**
     * path to download folder
     */
    private String path;

    /** file instance */
    private DiskFile localFile;

    /** amount of data remaining */
    private long remaining;

    /** buffer to hold the pieces data */
    private ByteBuffer hashCheckBuffer;

    /** Thread to save the pieces to disk */
    private volatile DiskWriteThread writeThread;

    /** set by stopThread, so a write thread that initialize starts later stops at once */
    private volatile boolean stopped;

    /** array of the pieces of the file */
    private DiskPiece[] pieces;

    /** downloadmanager instance */
    private DownloadManager manager;

    /** whether written block buffers are returned to the pool */
    boolean freeIncomingPieceBuffers;

    public DiskManager(GTAttributes attr, boolean pieceHashSupport,
            DownloadManager manager, String path) {

        logger.debug("Creating DiskManager");

        // Written blocks go back to the pool only when neither integrity nor encryption is
        // enabled; otherwise dumpBlockToDisk leaves the buffer to its holder.
        freeIncomingPieceBuffers = !manager.getIntegrity()
                && !manager.getEncryption();
        this.manager = manager;
        state = INITIALIZING;
        this.path = path;
        gtAttr = attr;
        this.pieceHashSupport = pieceHashSupport;
        // The array is created here but filled by the init thread; until then isBlockInPiece sees
        // null entries and rejects every block.
        pieces = new DiskPiece[attr.getNbPieces()];

        // Allocation and checking run on a low-priority daemon thread, so the constructor returns
        // at once and callers have to wait for getState() to report READY. writeThread exists only
        // once initialize has created it, which asyncPieceCheck and asyncBlockWrite rely on.
        Thread init = new Thread() {
            public void run() {
                initialize();
            }
        };
        init.setPriority(Thread.MIN_PRIORITY);
        init.setDaemon(true);
        init.start();

    }

    /**
     * Call this to stop the DiskManager thread.
     */
    public void stopThread() {
        stopped = true;
        if (writeThread == null)
            return;
        writeThread.stopIt();

        logger.debug("Waiting DiskManager.DiskWriteThread to finish");
        try {
            // Waits at most 500 ms; the write thread is a daemon, so one still running does not
            // keep the JVM alive.
            writeThread.join(500);
        } catch (InterruptedException e) {
            logger.error(e);
        }

        writeThread = null;
    }

    /**
     * Initialize required files and pieces on disk. Creates the buffer used
     * to hold piece data in hash check calls.
     */
    private void initialize() {
        logger.debug("Thread DiskManager Initializing");
        int pieceSize = gtAttr.getPiecesize();
        int nbPieces = gtAttr.getNbPieces();
        long size = gtAttr.getFilesize();

        logger.debug("Total number of pieces " + nbPieces);
        // One buffer of full piece size serves every hash check; the shorter last piece uses it by
        // lowering the limit.
        hashCheckBuffer = ByteBufferPool.getInstance().getFreeBuffer(
                pieceSize);
        // zero out the empty portion of the buffer
        hashCheckBuffer.mark();
        for (int i = 0; i < hashCheckBuffer.limit(); i++)
            hashCheckBuffer.put((byte) 0);
        hashCheckBuffer.reset();

        // start the write/check thread
        writeThread = new DiskWriteThread();
        writeThread.setPriority(Thread.MAX_PRIORITY);
        writeThread.setDaemon(true);
        writeThread.start();
        if (stopped)
            writeThread.stopIt();

        // create instance of disk file
        localFile = new DiskFile(path, gtAttr.getLfn(),
                gtAttr.getFilesize());
        remaining = size;

        // handle special case of last piece
        lastPieceSize = (int) (size - ((long) (nbPieces - 1) * (long) pieceSize));

        // allocate space on disk
        state = DiskManager.ALLOCATING;
        boolean newFile = localFile.allocate();

        // create the pieces
        for (int i = 0; i < (nbPieces - 1); i++) {
            pieces[i] = new DiskPiece(localFile.getRAFile(), (long) i * pieceSize,
                    pieceSize);
        }
        pieces[nbPieces - 1] = new DiskPiece(localFile.getRAFile(),
                (long) (nbPieces - 1) * pieceSize, lastPieceSize);

        // check on disk to the current file, if present
        if (!newFile)
            this.checkAllPieces();

        // READY is set only after every DiskPiece exists.
        state = READY;
    }

    /**
     * Check all pieces on disk.
     */
    private void checkAllPieces() {
        state = DiskManager.CHECKING;
        for (int i = 0; i < gtAttr.getNbPieces(); i++) {
            checkPiece(i);
        }
    }

    /**
     * This class is used to perform all the disk writes and piece checks
     * asynchronously in a thread which queues the requests to process.
     */
    public class DiskWriteThread extends Thread {
        private boolean bContinue = true;
        private Vector<DiskRequest> writeQueue = new Vector<DiskRequest>();
        private Vector<DiskRequest> checkQueue = new Vector<DiskRequest>();

        public void run() {
            logger.debug("DiskWriteThread started");
            // A stop makes getRequest throw InterruptedException; the loop then tests bContinue
            // again and ends.
            while (bContinue) {
                try {

                    DiskRequest req = getRequest();
                    if (req.isCheckRequest()) {
                        // hash check
                        logger.trace("got a check request 1");
                        boolean bChecked = checkPiece(req
                                .getPieceNumber());
                        logger.trace("got a check request 2");
                        manager.pieceChecked(req.getPieceNumber(), bChecked);
                        logger.trace("got a check request 3");
                        manager.wakeUpThread();
                        logger.trace("got a check request 4");
                    } else {
                        // block write
                        logger.trace("got a write request 1");
                        dumpBlockToDisk(req);
                        logger.trace("got a write request 2");
                        manager.blockWritten(req);
                        logger.trace("got a write request 3");
                        manager.wakeUpThread();
                        logger.trace("got a write request 4");
                    }
                } catch (InterruptedException e) {
                    logger.warn("DiskWriteThread caught an interrupt");
                }
            }
            logger.info("DiskWriteThread stopped");
        }

        /**
         * This method will wait for requests using wait() as long as this
         * thread is to be continued (bContinue). Check requests are served
         * before write requests.
         * 
         * @throws InterruptedException
         */
        private synchronized DiskRequest getRequest()
                throws InterruptedException {
            // A loop rather than a single wait, so a wakeup with nothing queued waits again.
            while ((checkQueue.size() == 0) && (writeQueue.size() == 0)
                    && bContinue)
                wait();

            // if we are signaled to stop while waiting
            if (!bContinue)
                throw new InterruptedException("stop the thread");

            // Checks always go before writes; within each queue, requests are served in arrival
            // order.
            if (checkQueue.size() > 0)
                return checkQueue.remove(0);
            else
                return writeQueue.remove(0);
        }

        /**
         * Add a new block to the write queue for processing. Called by
         * DiskManager#asyncBlockWrite(). notify() helps wake up the thread if
         * it was sleeping due to an empty request queue.
         * 
         * @param diskreq
         *            request with the block to write to disk
         */
        public synchronized void addWriteReq(DiskRequest diskreq) {
            writeQueue.add(diskreq);
            notify();
        }

        public synchronized void addCheckReq(int pieceNumber) {
            checkQueue.add(new DiskRequest(pieceNumber));
            notify();
        }

        /*
         * Stop the thread. Call notify() in order to wake it if it was sleeping
         * due to a empty request queue.
         */
        public synchronized void stopIt() {
            bContinue = false;
            notify();
        }
    } // class DiskWriteThread

    /**
     * Manage hash check call on a piece (adds the call to the check queue).
     * 
     * @param pieceNumber
     *            to hash check
     */
    public void asyncPieceCheck(int pieceNumber) {
        writeThread.addCheckReq(pieceNumber);
    }

    /**
     * Manage write call on a block (adds the call to the write queue).
     * 
     * @param diskreq
     *            request with block data
     */
    public void asyncBlockWrite(DiskRequest diskreq) {
        writeThread.addWriteReq(diskreq);
    }

    /**
     * Send request params to corresponding DiskPiece object to be dumped to
     * disk.
     * 
     * @param diskreq
     *            request holding piece number, offset and data
     */
    private void dumpBlockToDisk(DiskRequest diskreq) {
        int pieceNumber = diskreq.getPieceNumber();
        int offset = diskreq.getOffset();

        ByteBuffer buffer = diskreq.getData();
        // An out-of-range block is dropped, but its buffer is still freed below and run still
        // reports blockWritten for it.
        if (!isBlockInPiece(pieceNumber, offset, buffer.remaining())) {
            logger.warn("Piece [" + pieceNumber + "] block at offset ["
                    + offset + "] of size [" + buffer.remaining()
                    + "] is outside the piece, not written");
        } else {
            pieces[pieceNumber].writeBlock(buffer, offset);
        }

        if (this.freeIncomingPieceBuffers)
            ByteBufferPool.getInstance().freeBuffer(buffer);
    }

    /**
     * Read the whole piece from the file, hash it and compare the result with
     * the piece hash from the attributes.
     * 
     * @param pieceNumber
     *            piece to check
     * @return true = data is ok, false = read failed or hash mismatch
     */
    private boolean checkPiece(int pieceNumber) {

        // Every successful check, in either branch, subtracts the piece length from remaining.
        if (!pieceHashSupport) {
            // no piece hashes: accept the piece as is

            remaining -= pieces[pieceNumber].getLength();
            logger.debug("Piece [" + pieceNumber + "] hash [null] is checked OK");
            pieces[pieceNumber].setChecked();
            return true;
        } else {
            // hash the piece data read from disk

            int length = pieces[pieceNumber].getLength();
            hashCheckBuffer.clear();
            // The limit is set to the piece length so the last piece hashes only its own bytes,
            // e.g. 213,568 of a 262,144-byte buffer.
            hashCheckBuffer.limit(length);
            if (!pieces[pieceNumber].readPiece(hashCheckBuffer))
                return false;
            // Rewinding makes remaining() equal the bytes read, so a short read shows up as a
            // length mismatch.
            hashCheckBuffer.position(0);
            if (hashCheckBuffer.remaining() != length) {
                logger.error("readPiece failed in checkPiece");
                return false;
            }

            try {
                MessageDigest md = MessageDigest
                        .getInstance(gtAttr.getPiecehashtype());
                md.reset();
                // update consumes the buffer from its position to its limit.
                md.update(hashCheckBuffer);

                String localHash = GTAttributes.bytesToHex(md.digest());
                md.reset();
                String rlsHash = gtAttr.getPieceshash()[pieceNumber];

                // Exact string match, so the case of the hex digits matters; a null stored hash
                // throws and counts as a failure.
                if (localHash.compareTo(rlsHash) == 0) {
                    logger.debug("Piece ["
                                    + pieceNumber
                                    + "] hash ["
                                    + localHash
                                    + "] is checked OK");

                    remaining -= length;
                    pieces[pieceNumber].setChecked();
                    return true;
                }

                logger.warn("Piece [" + pieceNumber + "] local hash [" + localHash
                                + "] != RLS hash [" + rlsHash + "]");
                return false;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } // end ELSE
    }

    /**
     * Read a block from the requested piece in DiskPiece class using
     * readBlock.
     * 
     * @param req
     *            request giving piece index, offset and size
     * @return ByteBuffer containing read block
     */
    public ByteBuffer readBlock(Request req) {
        // A block outside the piece is rejected before any pool buffer is taken.
        if (!isBlockInPiece(req.getIndex(), req.getOffset(), req.getSize()))
            throw new IllegalArgumentException("Block request outside piece ["
                    + req.getIndex() + "] offset [" + req.getOffset()
                    + "] size [" + req.getSize() + "]");
        ByteBuffer buffer = ByteBufferPool.getInstance()
                .getFreeBlkBuffer(req.getSize());
        // block data starts after 13 reserved bytes
        buffer.position(Messages.Length.PIECE);
        pieces[req.getIndex()].readBlock(buffer, req.getOffset());
        return buffer;
    }

    /**
     * Get the total number of pieces in torrent.
     * 
     * @return number
     */
    public int getPiecesNumber() {
        return gtAttr.getNbPieces();
    }

    /**
     * Get the total remaining (missing) data to download.
     * 
     * @return remaining number of bytes to download
     */
    public long getRemaining() {
        return remaining;
    }

    /**
     * Get size of a piece
     * 
     * @return size
     */
    public int getPiecesize() {
        return gtAttr.getPiecesize();
    }

    /**
     * Get size of last piece of the torrent
     * 
     * @return size
     */
    public int getLastPiecesize() {
        return lastPieceSize;
    }

    /**
     * Get the state of the disk manager
     * 
     * @return state
     */
    public int getState() {
        return state;
    }

    /**
     * Switch the local file to read-only access and update the pieces to use
     * it.
     */
    public void changeToReadOnly() {
        // localFile is locked while it is reopened and every piece is pointed at the new file
        // handle; on an exception the pieces not yet reached keep the previous handle.
        synchronized (localFile) {
            try {
                localFile.changeToReadOnly();
                for (int i = 0; i < gtAttr.getNbPieces(); i++)
                    pieces[i].setFile(localFile.getRAFile());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get size of the loadded file
     * 
     * @return size
     */
    public long getSize() {
        return gtAttr.getFilesize();
    }
    
    private boolean isBlockInPiece(int pieceNumber, int offset, int size) {
        if (pieces == null || pieceNumber < 0 || pieceNumber >= pieces.length
                || pieces[pieceNumber] == null)
            return false;
        // The long sum makes an overflowing request fail: offset 2,147,483,000 plus size 1,000
        // wraps negative as int but exceeds the piece length as long.
        return offset >= 0 && size >= 0
                && (long) offset + (long) size <= pieces[pieceNumber].getLength();
    }

    public boolean isPieceChecked(int pieceNumber)
    {
        if (pieces != null && pieceNumber >= 0 && pieceNumber < gtAttr.getNbPieces()
                && pieces[pieceNumber] != null)
            return pieces[pieceNumber].getChecked();
        else
            return false;
    }
    
}
