package jalveRia;

import jalveRia.network.GTSocket;
import jalveRia.properties.GTParameters;
import jalveRia.rls.GTRLSClient;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.DiskRequest;
import jalveRia.struct.GTURI;
import jalveRia.struct.Piece;
import jalveRia.struct.PieceAvailability;

import priraVel.ApplicationManager;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Manages the procedure for downloading some piece throughout the network
 */
public class DownloadManager extends Thread {

	private Logger logger = Logger.getLogger(DownloadManager.class);

	/**
	 * The BLOCK-SIZE parameter
	 */
	private int BLOCK_SIZE;

	/**
	 * The PIECE-SIZE parameter
	 */
	private int PIECE_SIZE;

	/**
	 * The MAX numbers of cuncurrent requests allowed
	 */
	private final int MAX_REQUESTS;

	private final int CHOKING_PERIOD;

	private final int PRINTING_PERIOD;

	private final int OPT_UNCHOKING_PERIOD;

	private final int RLS_CHECK_PERIOD;

	/**
	 * The ENDGAME-THRESHOLD parameter
	 */
	private final int ENDGAME_THRES;

	/**
	 * The max numbers of seeders and leechers
	 */
	private final int MAXCONNECTIONS;

	/**
	 * The max number of uploaders allowed
	 */
	private final int MAX_UPLOADERS;

    /**
     * Select a random block to download from the piece.
     */
    private final boolean SELECTION_BLOCK_RANDOM;

	/**
	 * Variables for GSI enable/disable
	 */
	private boolean _authentication = false;

	private boolean _integrity = false;

	private boolean _encryption = false;

	private long _totalBytesRecv = 0;

	private long _totalBytesSent = 0;

	/**
	 * Availability Manager
	 */
	private PieceAvailability _availabilityManager;

	/**
	 * Flag to indicate when to exit
	 */
	private boolean _noProblem;


    /**
     * The private FAILURE PROBABILITY
     */
    private final float FAILURE_RATE;

	/**
	 * The Table that holds peers (seeders and leechers)
	 */
	private ConnectionTable _openConnections;

	/**
	 * The DiskManager Thread
	 */
	private DiskManager _diskManager;

	/**
	 * The RLS
	 */
	private GTRLSClient _rls;

	/**
	 * Is the downloading finished;
	 */
	private boolean _finished;

	/**
	 * Number of pieces in the file
	 */
	private int _nbPieces;
	/**
	 * Pieces
	 */
	private Piece _pieces[];

	/**
	 * Download Statistics
	 */
	private PeerStats _stats;

	/**
	 * Peer Connection Statistics (Seeds, Leechers)
	 */
	private int _seeds;

	private int _leechers;

	/**
	 *  The percentage of the download finished
	 */
	private int _downloadPercent;

	/**
	 * The time needed for downloading the file
	 */
	private long _timeDownloaded;

	/**
	 * Timers
	 */
	private long _timeStarted, _timeFinished;

	/**
	 * The peer currently being optimistically unchoked
	 */
	private PeerConnection _currentOptimisticUnchoke;

	/**
	 * Have we entered Endgame Mode?
	 */
	private boolean _endgameMode;

	/**
	 * Timeout before DownloadManager terminates
	 */
	private int SEEDTIME    = 0;

	private final int PEEREXCHANGE_PERIOD;

	/**
	 * Constructor
	 * @param rls The RLS client
	 * @param diskManager The DiskManager thread
	 */
	public DownloadManager(GTRLSClient rls, DiskManager diskManager) {
		BLOCK_SIZE      = GTParameters.getInt("block.size");
		PIECE_SIZE      = GTParameters.getInt("piece.size");
		MAX_REQUESTS    = GTParameters.getInt("downloaders.requests.max");
		MAXCONNECTIONS  = GTParameters.getInt("downloaders.peers.max");
        MAX_UPLOADERS   = GTParameters.getInt("uploaders.max");

        // The static Request.EXPIRATION_TIME is only overwritten when the value is not -1. The
        // change applies to every request in the process.
        int value = -1;
        value = GTParameters.getInt("period.request.expiration");
        if (value != -1){
            Request.EXPIRATION_TIME = value;
        }

		CHOKING_PERIOD	              = GTParameters.getInt("period.choking");
		PRINTING_PERIOD               = GTParameters.getInt("period.printing");
		OPT_UNCHOKING_PERIOD          = GTParameters.getInt("period.optimisticUnchoking");
        RLS_CHECK_PERIOD              = GTParameters.getInt("period.checkrls");
        PEEREXCHANGE_PERIOD           = GTParameters.getInt("period.peerexchange");
        ENDGAME_THRES	              = GTParameters.getInt("threshold.endgame");

        // The value -1 disables the exit timer; see checkExitTime.
        SEEDTIME = GTParameters.getInt("seed.time");

        SELECTION_BLOCK_RANDOM        = GTParameters.getBoolean("selection.block.random");

        //GSI
		_authentication = GTParameters.getBoolean("gsi.authentication");
		_integrity      = GTParameters.getBoolean("gsi.integrity");
		_encryption     = GTParameters.getBoolean("gsi.encryption");


        // failure probability
        FAILURE_RATE  = GTParameters.getFloat("failure.rate");

		_rls = rls;
		_openConnections = new ConnectionTable(this, MAXCONNECTIONS, MAX_UPLOADERS);
        _endgameMode = false;
	}

	/**
	 * Starts the main loop
	 */
	public void run() {

        logger.debug("Thread DowloadManager started");

		_noProblem = true;

		//init timers
		long timeCurrent = System.currentTimeMillis() / 1000;
		_timeFinished = 0;
		_timeDownloaded = 0;
		_timeStarted = timeCurrent;

        //event time init
        long nextQuery  = timeCurrent - 1;
        // Random offsets in [0, PEEREXCHANGE_PERIOD) seconds spread out the first RLS update and
        // peer exchange, so peers that start together do not act at the same moment.
        long nextUpdate = timeCurrent + (long)(Math.random() * PEEREXCHANGE_PERIOD);
        long nextChoke  = timeCurrent + CHOKING_PERIOD;
        long nextOptChoke = timeCurrent + OPT_UNCHOKING_PERIOD;
        long nextPrint  = timeCurrent + PRINTING_PERIOD;
        long nextPEX    = timeCurrent + (long)(Math.random() * PEEREXCHANGE_PERIOD);

        //add the peers given by the RLS
        List<String> pfnlist = _rls.getGTAttrs().getReplicas();
        if (pfnlist != null){
             for(String url: pfnlist){
                 addPeer(url);
             }
        }

		while (_noProblem) {

            logger.trace("going over the loop");

            // Update the stats
            updateStats();

            if (logger.isTraceEnabled()) {
                // Show the pending requests for each peer
                Vector<PeerConnection> peerList = _openConnections.getActivePeers();
                logger.trace("Pending requests :");
                for( PeerConnection pc : peerList )
                    logger.trace("["+pc._ip+":"+pc._port+"] "+pc.getRequests());
            }

			// Order matters here. Completed pieces are counted first, which sets the finished
			// flag. Expired requests are then freed before checkDLPossible, so their blocks can be
			// handed out again in the same pass.
			if (!isFinished()) {
				checkCompletedPieces();
				// Check for overdued requests from the peers
				checkRequests();
				// Endgame mode is only ever switched on. Once entered, the duplicate-request
				// cleanup runs on every pass until the download finishes.
				if (_endgameMode == true)
                    checkEndgameRequests();
				else
                    checkEndgameMode();
				checkDLPossible();

                // nextQuery starts one second in the past, so the first pass queries the RLS
                // straight away. Later queries are spaced a random 0 to RLS_CHECK_PERIOD seconds
                // apart.
                if (timeCurrent > nextQuery) {
                    rlsQuery(_rls);
                    nextQuery  = timeCurrent + (long)(Math.random() * RLS_CHECK_PERIOD);
                }
            }
            else {
                checkSeeds();

                if( checkExitTime() ) {
                    stopAll();
                }
            }

            if (timeCurrent > nextUpdate) {
                rlsUpdate(_rls);
                // The next update falls a random 0 to 2 * RLS_CHECK_PERIOD seconds ahead. It runs
                // whether or not the download has finished.
                nextUpdate = timeCurrent + (long)(Math.random() * RLS_CHECK_PERIOD * 2.0);
            }

            if( timeCurrent > nextChoke ) {
                // The optimistic slot is only reconsidered when a choke round is due, so its
                // effective period is rounded up to the choke schedule.
                if( timeCurrent > nextOptChoke ) {
                    unChoke( true );
                    nextOptChoke = timeCurrent + OPT_UNCHOKING_PERIOD;
                }
                else
                    unChoke( false );

                nextChoke = timeCurrent + CHOKING_PERIOD;
            }

            if( timeCurrent > nextPrint ) {
                printStats();
                nextPrint = timeCurrent + PRINTING_PERIOD;
            }

            if( timeCurrent > nextPEX ) {
                 _openConnections.broadcastPeerList();
                 nextPEX = timeCurrent + (long)(Math.random() * PEEREXCHANGE_PERIOD);
            }

            // Sleep until the nearest scheduled event. nextOptChoke is left out because it is only
            // looked at inside a choke round.
            try {
                long closestNextEvent = nextPEX;
                if( closestNextEvent > nextPrint )
                    closestNextEvent = nextPrint;

                if( closestNextEvent > nextChoke )
                    closestNextEvent = nextChoke;

                if( closestNextEvent > nextUpdate )
                    closestNextEvent = nextUpdate;

                if( closestNextEvent > nextQuery )
                    closestNextEvent = nextQuery;

                // The wait has a floor of one second so an overdue event cannot make the loop
                // spin. After the download finishes, nextQuery is never advanced again, so from
                // then on the loop wakes every second.
                if( (closestNextEvent - timeCurrent) < 1)
                    waitForNotification(1);
                else
                    waitForNotification(closestNextEvent - timeCurrent);
            }
            catch (InterruptedException ie) {
                logger.debug("caught an interrupt");
			}
            catch (Exception e) {
				// Stop all the child threads and exit
				e.printStackTrace();
				stopAll();
			}

			// Get the current time
			timeCurrent = System.currentTimeMillis() / 1000;
		}


        logger.debug("Stoping thread DowloadManager");

        Vector<PeerConnection> peerList = _openConnections.getActivePeers();

		logger.trace("Closing "+peerList.size()+" PeerConnection Threads");

		// Break all the connections
		for( Iterator<PeerConnection> iter = peerList.iterator(); iter.hasNext();  ) {

			PeerConnection pc = iter.next();

			logger.debug("Closing ["+pc.getIp()+":"+pc.getPort()+"] PeerConnection thread");

			// Each peer gets at most 500 ms to end, so one stuck connection cannot hold up
			// shutdown indefinitely.
			pc.stopThread( false );
            try {
                pc.join(500);
            }
            catch (InterruptedException e) {
                logger.error(e);
            }
            logger.debug("PeerConnection thread ["+pc.getIp()+":"+pc.getPort()+"] closed");
		}

		logger.debug("PeerConnection threads stopped");

        // Disconnect from the RLS
        _rls.close();

        logger.debug("RLS connection closed");

        // The disk thread is stopped last, after the peer threads that hand it blocks have been
        // told to stop.
        _diskManager.stopThread();

        logger.debug("Disk thread stopped");

        logger.debug("DowloadManager thread stopped");
    }

	/**
	 * Wake up the DownloadManager from any possible sleep/wait
	 */
	public synchronized void wakeUpThread() {
		notify();
	}

	/**
	 * Wait until something notifies us of work to do
	 * @throws InterruptedException
	 */
	public synchronized void waitForNotification( long seconds) throws InterruptedException {
		// If stopAll already ran, return without waiting. Both methods hold this monitor, so a
		// stop that comes before the wait cannot be missed and leave the loop asleep for a full
		// period.
		if( _noProblem == false ) return;

        logger.trace("waiting "+seconds+" seconds");
        long start = System.currentTimeMillis() / 1000;
        // wait releases the monitor, so wakeUpThread and stopAll can notify while the loop is
        // parked here. The elapsed-time test below only chooses a log message.
        wait(seconds*1000);
        long stop = System.currentTimeMillis() / 1000;
        if( (stop - start) < seconds)
            logger.trace("notified...");
        else
            logger.trace("wait timeout...");
	}

	/**
	 * Stop this thread as well as any other child thread
	 */
	public synchronized void stopAll() {

        // Force all the connections to brake
		_noProblem = false;

		// Force DM to return from waiting
		notify();
	}

	/**
	 * Checks to see if we can switch to endgame Mode
	 * When we are at Endgame Mode send a request for every non-requested block
	 * from every peer. We attempt to reduce the delay that exist in choke/unshoke
	 * peers.
	 */
	private void checkEndgameMode() {

		// Endgame starts once fewer than ENDGAME_THRES percent of the file's bytes remain. For
		// example, a threshold of 5 and a size of 2,000,000 gives 5 * 2,000,000 / 100 = 100,000
		// bytes. The multiplication comes before the division so that small sizes are not
		// truncated to zero first.
		if (_diskManager.getRemaining() < ENDGAME_THRES * _diskManager.getSize() / 100) {
            _endgameMode = true;
            logger.info("Entered Endgame Mode");
        }
	}

	/**
	 * Counts verified pieces and starts a hash check for any piece that is complete but not yet
	 * checked. The download counts as finished only when every piece has passed its check.
	 */
	private void checkCompletedPieces() {

		// How many pieces have we downloaded?
		// Need to know how many to set the finished flag
		int downloadedPieces = 0;

		// For each piece in the file
		for( Piece p : _pieces) {

			// If we have checked pieces
			if (p.isChecked()) {

				// Increase the downloaded counter
				++downloadedPieces;
            }
			// Only one thread should check for completion
			else if (p.isComplete() && p.setBeingChecked()) {
				// Start checking against the hash table
				_diskManager.asyncPieceCheck(p.getPieceNumber());
			}
		}

        if (downloadedPieces != _nbPieces)
            setFinished(false);
		else
		    // We have finished downloading
			setFinished(true);

		// The run loop only calls this while unfinished, so the banner, read-only switch and
		// unsnubbing happen once, on the pass that completes the file.
		if (isFinished()) {

            _timeFinished = System.currentTimeMillis() / 1000;
            _timeDownloaded = _timeFinished - _timeStarted;

            // print stats if needed
            printStats();

            logger.info( "==========================================================");
            logger.info( "UID "+_rls.getUID()+" | FILENAME "+_rls.getGTAttrs().getLfn());
            logger.info( "==========================================================");
            logger.info(" F I N I S H E D - Total downloading time:" + _timeDownloaded + "sec");
		    logger.info( "==========================================================");
			
			// prepare the file for read only
            _diskManager.changeToReadOnly();

            // try to unsnub the peers
            Vector<PeerConnection> peerList = _openConnections.getActivePeers();
            // Snubbing only limits how many requests we make, so it no longer matters once nothing
            // is left to request.
            for (PeerConnection pc : peerList)
                pc.setUnSnubbed();
            return;
		}
	}

	private synchronized void setFinished(boolean status){
		_finished = status;
	}

	private synchronized boolean isFinished(){
		return _finished;
    }

    /**
	 * This function populates peerList with peers that are Interested
	 * but are not choking this client
	 *
	 */
	public void checkDLPossible() {

        if (_finished)
		    return;

		Vector<PeerConnection> peerList = _openConnections.getPeersForDownload();

		if (logger.isTraceEnabled()) {

            logger.trace("Peer Download Priority");
            for( PeerConnection pc : peerList )
                logger.trace("["+pc._ip+":"+pc._port+"] "+pc.getStats().getDownloadRate());
        }

		// Populate our internal table with the available pieces
		if (_availabilityManager.computeAvailability( peerList, _pieces )) {

			for (PeerConnection pc : peerList ) {
                int maxRequests = MAX_REQUESTS;
                // A peer whose requests have expired gets at most one outstanding request until it
                // is unsnubbed.
                if(pc.isSnubbed())
                    maxRequests = 1;
                // Repeat until the requests are adjacent to the limits
				// or we could not find a new piece
				while (pc.getNbRequests() < maxRequests) {
					if (!findPieceToDownload(pc))
						break;
				}
			}
		}
	}

	/**
	 * Check if the file has finished downloading and the SEEDTIME
	 * expired, in which case we must stop.
	 *
	 */
	private boolean checkExitTime() {

		// Return immediately if the file has not yet finished
        if(isFinished() == false || ApplicationManager.serverMode == true)
            return false;

        long _timeCurrent = System.currentTimeMillis() / 1000;

		// A SEEDTIME of -1 means seed forever. In server mode the manager also never exits.
		if (SEEDTIME == -1)
			return false;

		// The comparison is strict: with SEEDTIME 60 and a finish at second 1000, the exit comes
		// at second 1061 or later.
		if( (_timeCurrent - _timeFinished) > SEEDTIME)
			return true;
		else
			return false;
	}

	/**
	 * Check requests from the Peers for overdue requests
	 *
	 */
	private void checkRequests() {

		// Store expired requests for each peer
		Vector<Request> expired = null;

		// Get the peer list
		Vector<PeerConnection> peerList = _openConnections.getActivePeers();

		// For all the connected peers
		for( PeerConnection pc : peerList ) {

			// Check for expired requests
			expired = pc.getExpiredRequests();

			// If the peer returned expired requests
			// then snub it
            if( expired.size() > 0 )
                pc.setSnubbed();

			// For all the expired requests
			for (Request req : expired ) {
				// cancel the request
				pc.sendCancel(req);
				// Freeing the block lets findPieceToDownload give it to another peer.
				_pieces[req.getIndex()].setBlockFree(req.getOffset(), req.getSize());
			}
		}
	}

    /**
     * In endgame the same block can be requested from several peers. Once another peer's copy is
     * pending or written, this peer's duplicate request is cancelled. The request is kept if this
     * peer is the block's writer.
     */
    private void checkEndgameRequests() {

		// Get the peer list
		Vector<PeerConnection> peerList = _openConnections.getActivePeers();

		// For all the connected peers
		for( PeerConnection pc : peerList ) {

            Vector<Request> pcEndgameRequests = pc.getEndgameRequests();

			// For all the endgame requests from this peer
			for (Request req : pcEndgameRequests) {

                int pieceNumber = req.getIndex();
                int blockOffset = req.getOffset();
                int blockLength = req.getSize();

                // Check if this pair has been received
                // or has been requested by someone else
                if ( (_pieces[pieceNumber].isBlockPending(blockOffset, blockLength) == true ||
                        _pieces[pieceNumber].isBlockDownloaded(blockOffset, blockLength) == true) &&
                        // Check if this has been the peer that requested or wrote the block
                        (_pieces[pieceNumber].isBlockWriter(blockOffset, blockLength, pc) == false)) {
                    // cancel the request
                    pc.sendCancel(req);
                }
            }
        }
	}

	/**
	 * Pick a piece for the peer to download.
	 * This function implements the Rarest First piece-selection algorithm.
	 * Then the searches for adjacent blocks inside the selected piece,
	 * by using the findBlockToDownload function
	 *
	 * @param pc PeerConnection
	 * @return true if pair(s) found else false
	 */
	private boolean findPieceToDownload(PeerConnection pc) {

		int nPieceNumber = -1;

		// While there are available pieces to be downloaded
		int nAvailablePieces = _availabilityManager.getAvailablePieces();

		// The number of attempts is bounded by the count of available pieces, so the search always
		// ends.
		for (int i = 0; i < nAvailablePieces; i++) {

			// Figure out the next piece to download
			nPieceNumber = _availabilityManager.getPriorityPiece();
			if (nPieceNumber == -1 ) {
                logger.trace("No more pieces, nPieceNumber="+nPieceNumber);
                break;
            }

            logger.trace("nPieceNumber="+nPieceNumber);

			// If this piece has none to blocks to request then search for another piece
			if (_pieces[nPieceNumber].hasBlockToDownload(_endgameMode) == false || pc.isAvailable(nPieceNumber) == false ) {
				logger.trace("Piece #"+nPieceNumber+" hasn't any blocks to request");
				continue;
			}

			logger.trace("Searching for a block in Piece #"+nPieceNumber);

			// We must find the exact block that will be requested
			Request req = _pieces[nPieceNumber].findBlockToDownload(_endgameMode, pc);

			// No block could be selected, give up the search
			if (req == null ) {
				logger.warn("Block selection error");
				return false;
			}

			logger.trace("Selected for download: "+req);

			// Put this block to be downloaded from this peer
			if( pc.hasRequested( req ) == false )
                return pc.request(req);
			else
                logger.trace("PC already requested this pair");
		}

		return false;
	}

	/**
	 * Function to update the statistics concerning the downloading procedure
	 * Uses information from the ConnectionTable to update the overall download state
	 */
	private void updateStats() {

		// Update download percentage

		int sum = 0;

		if (isFinished() == false ) {
			// Sum all the pieces downloaded for progress determination
			for (int i = 0; i < _nbPieces; ++i ) {
				if (_pieces[i].isDownloaded())
					sum++;
			}
			// The percentage is truncated: 7 of 9 pieces gives 700 / 9 = 77. It counts downloaded
			// pieces, not verified ones.
			sum = (sum * 100) / _nbPieces;

		}
		else
			sum = 100;

		_downloadPercent = sum;

		// Update the peer statistics about active peers
		_openConnections.updatePeerStats();
		_seeds		= _openConnections.getNbSeeds();
		_leechers	= _openConnections.getNbLeechers();

	}

	/**
	 *  Print some statistics about the download percentage
	 */
	public String getStatsSummary() {

		String statistics = "SEEDS="+_seeds;
		statistics+=";LEECHERS="+_leechers;
		statistics+=";PERCENT="+_downloadPercent;
		statistics+=";DTIME="+_timeDownloaded;
		statistics+=";DRATE="+_stats.getDownloadRate();
        statistics+=";URATE="+_stats.getUploadRate();
        statistics+="\n" + "RECV";
		statistics+="\n" + _stats.printMesgRecv();
        statistics+="\n" + "SEND";
        statistics+="\n" + _stats.printMesgSend();

		return statistics;
	}

	/**
	 * Returns the percentage of the file that has already been downloaded
	 * @return Percentage of download
	 */
	public int getDownloadPercentage() {
		return _downloadPercent;
	}

	/**
	 * Print some statistics about the progress of file downloading
	 */
	private void printStats() {
		logger.info( "==========================================================");
		logger.info( "UID "+_rls.getUID()+" | FILENAME "+_rls.getGTAttrs().getLfn());
		logger.info("=================== Connection Statistics ================");
		logger.info( "Seeds : #" + _seeds + " Leechers : #" + _leechers + " Download Percent: " + _downloadPercent + "%");

        Vector<PeerConnection> peerList = _openConnections.getActivePeers();
        for( PeerConnection pc : peerList) {
            logger.info( "Peer ["+pc.getIp()+"] download rate: "+pc.getStats().getDownloadRateFormated()+" upload rate: "+pc.getStats().getUploadRateFormated());
            logger.info( "Peer ["+pc.getIp()+"] message recv :" + pc.getStats().printMesgRecv());
            logger.info( "Peer ["+pc.getIp()+"] message send :" + pc.getStats().printMesgSend());
            if (pc._sck == null) // a GridFTP peer has no socket of ours
                continue;
            _totalBytesRecv += pc._sck.getBytesRecv();
            _totalBytesSent += pc._sck.getBytesSent();
        }
        logger.info( "Local peer download rate: "+_stats.getDownloadRateFormated()+" upload rate: "+_stats.getUploadRateFormated());
        logger.info( "Local peer total message recv : " + _stats.printMesgRecv());
        logger.info( "Local peer total message send : " + _stats.printMesgSend());
        logger.info( "Local peer total bytes send : "+_totalBytesSent+" recv: "+_totalBytesRecv);

		logger.info( "==========================================================");
	}

	/**
	 * Resemblance of BitTorrent's choking algorithm
	 */
	private void unChoke( boolean optimistic ) {
		logger.info("Choking algorithm: CHOKE period");

        // the set of peers we have UnChoked
		Vector<PeerConnection> curUploaders = _openConnections.getUploaders();

		logger.info("Choking algorithm: currently there are "+curUploaders.size()+" uploaders");

		// find suitable uploaders
		Vector<PeerConnection> bestUploaders = _openConnections.getBestUploaders( isFinished() );

		logger.info("Choking algorithm: found "+bestUploaders.size()+" suitable uploaders");

		// A new optimistic peer is picked in optimistic rounds, or whenever none is currently
		// held.
		if( optimistic || _currentOptimisticUnchoke == null ) {
			logger.info("Choking algorithm: Optimistic Unchoke Period");
            PeerConnection oldOptUnchoke = _currentOptimisticUnchoke;
            _currentOptimisticUnchoke = null;
			_currentOptimisticUnchoke = _openConnections.getOptUnchoke(bestUploaders, oldOptUnchoke);

		}

        if( _currentOptimisticUnchoke != null )
            bestUploaders.add(_currentOptimisticUnchoke);

		logger.info("Updated number of uploaders: "+bestUploaders.size());

		// Find uploaders that need to UnChoked but are not according to curUploaders
		// Also remove them from curUploaders, since the remaining ones are of no interest for us
		// because we have to Choke them
		for (PeerConnection pc : bestUploaders) {
			if( curUploaders.contains( pc ) ) {
				curUploaders.remove( pc );
            }
			else {
				pc.sendUnChoke();
                logger.info("Added uploader peer ["+pc.getIp()+"]");
			}
		}

		// Choke the remaining peers on 'curUploaders' list
		for( Iterator<PeerConnection> iter = curUploaders.iterator(); iter.hasNext(); ) {
            PeerConnection pc = iter.next();
			pc.sendChoke();
            logger.info("Removed uploader peer ["+pc.getIp()+"]");
        }
	}

	/**
	 * Runs only after the download has finished and at least two seconds have passed. It drops
	 * seeds, which have nothing more to offer us, and snubbed peers.
	 */
	private void checkSeeds() {
		if (isFinished() == false)
			return;

        // Wait at least two seconds after the download has finished
        if( (System.currentTimeMillis() / 1000) - _timeFinished < 2 )
            return;

		// find seeds and close their connection
		_openConnections.stopSeeds();

		// remove any snubbed peers that are too slow for us
		_openConnections.removeBlocked();
	}


    /**
     *  Returns a vector with available peers (GridTorrent)
     */
    public Vector<String> getActivePeerList() {
        return _openConnections.getActivePeerPFN();
    }

    /**
     * Add a incoming peer from the PeerAcceptor
     * @param sckClient is the Socket where the new connection is accepted
     * @param remoteURI is the URI of the remote peer
     */
	public boolean addPeer(GTSocket sckClient, GTURI remoteURI, double remoteHandle) {

		// Once stopAll has run, incoming connections are refused.
		if (_noProblem == false )
            return false;

		String remotehostip	    = remoteURI.getHostIP();
		int    remoteport       = remoteURI.getPort();

        //remove ourselves from listenning to ourselves
        if( GTURI.getLocalHostIP().matches(remotehostip) && (GTURI.getLocalPort() == remoteport) ) {
            logger.debug("["+remotehostip+":"+remoteport+"] Tried to add the localhost to the ConnectionsTable");
            return false;
        }


		logger.debug("["+remotehostip+":"+remoteport+"] Trying to add incoming GridTorrent peer");

		return _openConnections.insert(new PeerConnection(this, remoteURI, sckClient, remoteHandle));
	}

    /**
     * This method packs a pfn to a PeerConnection
     *
     * @param pfn is the physical file name
     * @return true if the peer was inserted into the ConnectionTable
     */
	private boolean addPeer(String pfn) {

		boolean result = false;

		logger.debug("Trying new peer "+pfn);

		GTURI peerURI = GTURI.parseGTURI(pfn);

		if (peerURI == null){
			 logger.warn("PFN ("+pfn+") is not a correct URI");
			 return false;
		}

		String remotehostip	    = peerURI.getHostIP();
		int    remoteport       = peerURI.getPort();

		if( GTURI.getLocalHostIP().matches(remotehostip) && (GTURI.getLocalPort() == remoteport) ) {
            logger.trace("["+remotehostip+":"+remoteport+"] Tried to add the localhost to the ConnectionsTable");
            return false;
        }


        // protocol 0 is a GridTorrent peer, anything else goes over GridFTP
        if (peerURI.getProtocol() == GTURI.GridTorrent)
			result = _openConnections.insert(new PeerConnection(this, peerURI));
		else
            result = _openConnections.insert(new GridFTP(this, peerURI));

		return result;
	}

	/**
	 * Add new peers to the two tables based on the input list (type: "host:port")
	 * @param pfnlist The list of peers supplied by the RLS (or other).
	 */
	public void addPeerList(Vector<String> pfnlist) {

		// Peer lists are ignored once the file is complete.
		if (isFinished())
            return;

		logger.trace("Trying to add "+pfnlist.size()+" peers ");

        for(String url: pfnlist) {
            addPeer(url);
        }
	}

	public int getPiecesNumber(){
		return _nbPieces;
	}

	public boolean setBlockFree(Request req){
		return _pieces[req.getIndex()].setBlockFree(req.getOffset(), req.getSize());
	}

	public boolean isPieceDownloaded(int nPieceNumber){
		return _pieces[nPieceNumber].isDownloaded();
	}

	public boolean isPieceChecked(int nPieceNumber){
		return _pieces[nPieceNumber].isChecked();
	}

	public long getRemaining(){
		return _diskManager.getRemaining();
	}

	/**
	 * This must run before the thread starts, since the main loop uses _pieces, _diskManager and
	 * _availabilityManager. It polls every 200 ms until the DiskManager reports state 4.
	 */
	public void setDiskManager(DiskManager diskManager) throws Exception {

		// Wait for DiskManager to be ready (state 4).
		// Construct the pieces table
		while (diskManager.getState() != DiskManager.READY) {
			Thread.sleep(200);
		}

		_diskManager = diskManager;

		_nbPieces = diskManager.getPiecesNumber();

		// The DiskManager's piece size replaces the configured value. Everything built below,
		// including the stats, uses it.
		PIECE_SIZE = diskManager.getPiecesize();

		_pieces = new Piece[_nbPieces];

		// Every piece except the last has the full size. The file needs at least one piece, or the
		// index _nbPieces - 1 is out of range.
		for (int i = 0; i < _nbPieces - 1; ++i) {
			_pieces[i] = new Piece( i, PIECE_SIZE, BLOCK_SIZE );

            // we serve in check-points (supporting partial downloads)
            if (diskManager.isPieceChecked(i))
                _pieces[i].setDownloadedAndChecked();
		}

		// The last piece gets its own size. For example, a 10 MB file in 4 MB pieces has pieces 0
		// and 1 at 4 MB and piece 2 at 2 MB.
		_pieces[_nbPieces - 1] = new Piece(_nbPieces - 1, diskManager.getLastPiecesize(), BLOCK_SIZE );

        // we serve in check-points (supporting partial downloads)
        if (diskManager.isPieceChecked(_nbPieces - 1))
            _pieces[_nbPieces - 1].setDownloadedAndChecked();

		_availabilityManager = new PieceAvailability(_nbPieces);
		_stats = new PeerStats(PIECE_SIZE);
	}

	public ByteBuffer getBlock(Request req){
		return _diskManager.readBlock(req);
	}

	public void blockWritten(DiskRequest diskreq) {

		Piece p = _pieces[diskreq.getPieceNumber()];

		p.setBlockDownloaded(diskreq);

		// Once the last block of a piece is written, its hash check starts. The setBeingChecked
		// guard keeps it from being queued again by checkCompletedPieces.
		if (p.isComplete() && p.setBeingChecked()) {
			// Start checking against the hash table
			_diskManager.asyncPieceCheck(diskreq.getPieceNumber());
		}
	}

	public void writeBlock(DiskRequest diskreq){
		// The write is queued only if setBlockPending accepts the block. Otherwise the data is
		// dropped here and its buffer goes back to the pool.
		if( _pieces[diskreq.getPieceNumber()].setBlockPending(diskreq.getOffset(), diskreq.getData().remaining(), diskreq.getPc())){
			_diskManager.asyncBlockWrite(diskreq);
		}
		else
			ByteBufferPool.getInstance().freeBuffer(diskreq.getData());
	}

	public int getPieceLength(int pieceNumber){

		// Only the last piece can be shorter than the standard piece size.
		if (pieceNumber == _nbPieces - 1)
			return _diskManager.getLastPiecesize();
		else
			return _diskManager.getPiecesize();
	}

	public void pieceChecked( int pieceNumber, boolean result ) {

		if (result) {
			logger.debug("Piece #"+pieceNumber+" was checked from the DiskManager Thread. Mark as downloaded");
			// Mark the piece as downloaded, DiskManager has already marked it in his file
			_pieces[pieceNumber].setDownloadedAndChecked();
            // Broadcast HaveMessage to all peers to notify them of the completed Piece (part of peer protocol)
            _openConnections.broadcastHave(pieceNumber);
		}
		else {
			logger.debug("Piece #"+pieceNumber+" has failed the check from the DiskManager Thread. Mark as free again");
			// Mark the piece as free
			_pieces[pieceNumber].setFree();
		}
	}

	public boolean isOptimisticUnchoke(PeerConnection pc){

		// This compares references: only the exact connection object chosen as optimistic matches.
		if (pc == _currentOptimisticUnchoke)
			return true;
		else
			return false;

	}

	private void rlsQuery(final GTRLSClient gtrls){

		// The RLS query runs on a daemon thread so a slow RLS does not stall the main loop or keep
		// the JVM alive. addPeer therefore runs at the same time as the main loop.
		Thread t = new Thread(){
			public void run(){
			    logger.debug("rls query start");
                try {
                    List<String> pfns = gtrls.query();
                    if (pfns != null) {
                        logger.trace("UID("+gtrls.getUID()+"), PFNS("+pfns.size()+")");
                        for(String peer : pfns) {
                            logger.trace("RLS peer "+peer);
                            addPeer(peer);
                        }
                    }
                }
                catch(Exception e) {
                    logger.warn("No PFNs returned from the RLS");
                }
                logger.debug("rls query stop");
            }
		};

		t.setDaemon(true);
		t.start();
	}


    private void rlsUpdate(final GTRLSClient gtrls){

		// Same pattern as rlsQuery, on its own daemon thread. The query comes first, as drls://
		// publishes the local PFN there and drls2:// in update().
		Thread t = new Thread(){
			public void run(){
			    logger.debug("rls update start");
                try {
                    gtrls.query();
                    List<String> pfns = gtrls.update();
                    if (pfns != null) {
                        logger.trace("UID("+gtrls.getUID()+"), PFNS("+pfns.size()+")");
                        for(String peer : pfns) {
                            logger.trace("RLS peer "+peer);
                            addPeer(peer);
                        }
                    }
                }
                catch(Exception e) {
                    logger.warn("No PFNs returned from the RLS");
                }
                logger.debug("rls update stop");
            }
		};
		t.setDaemon(true);
		t.start();
	}


	/**
	 * Getters and Setters
	 */
	public DiskManager getDiskManager() {
		return _diskManager;
	}

	public GTRLSClient getRLS(){
	    return _rls;
	}

	public int getBLOCK_SIZE(){
		return BLOCK_SIZE;
	}

	public int getPIECE_SIZE(){
		return PIECE_SIZE;
	}

	public int getMAX_REQUESTS() {
		return MAX_REQUESTS;
	}

	public boolean getAuthentication() {
		return _authentication;
	}

	public boolean getIntegrity() {
		return _integrity;
	}

	public boolean getEncryption() {
		return _encryption;
	}

	public float getFailureRate() {
		return FAILURE_RATE;
	}

	public PeerStats getStats() {
		return _stats;
	}
}
