/*
 * Fetches blocks of a file from a GridFTP server that holds the whole file, and hands them to the
 * download manager as if a peer had sent them. run opens and authenticates the connection, marks
 * the peer as an unchoked, interested seed, then loops: nextRequest waits on this object's monitor
 * for requests that request queued, and each one is fetched with a partial retrieve into an
 * FTPBuffer. A block is written only if it is still outstanding in _state, so sendCancel can drop
 * a block that is in flight. stopThread wakes the waiting loop and closes the client, which ends
 * run.
 */
package jalveRia;

import jalveRia.gsi.GridSecurity;
import jalveRia.messages.Handshake;
import jalveRia.messages.Messages;
import jalveRia.struct.DiskRequest;
import jalveRia.struct.FTPBuffer;
import jalveRia.struct.GTURI;

import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.globus.ftp.DataChannelAuthentication;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.GridFTPSession;
import org.globus.ftp.Session;
import org.globus.gsi.gssapi.auth.HostAuthorization;

/***
 * @file GridFTP.java
 * A peer that is a GridFTP server holding the whole file (a seed).
 * The requested blocks are fetched with partial retrieves (ERET) and handed
 * to the download manager as the PIECE messages of a peer are.
 */
public class GridFTP extends PeerConnection {

	private static Logger logger = Logger.getLogger(GridFTP.class);

	/**
	 * Created in run; stays null if building the client throws, which is why stopThread checks it
	 * before closing.
	 */
	private GridFTPClient _client;
	/**
	 * Requests accepted by request and not yet fetched, oldest first; guarded by this object's
	 * monitor, the same one nextRequest waits on.
	 */
	private LinkedList<Request> _queue = new LinkedList<Request>();

	public GridFTP(DownloadManager dm, GTURI peerURI) {
		super(dm, peerURI);
		// Set before the PeerState is built, since the flag is passed to it; no handshake message
		// is exchanged with the server, so the handle is drawn at random.
		_isGFTP = true;
		handle = Handshake.getRandomHandle();
		_state = new PeerState(dm.getPiecesNumber(), _isGFTP);
	}

	public void run() {
		_state.setState(PeerState.HANDSHAKING);
		try {
			// A failure at any setup step stops the connection without a callback and ends run
			// before any request is taken.
			_client = new GridFTPClient(_ip, _port);
			_client.setAuthorization(HostAuthorization.getInstance());
			_client.authenticate(GridSecurity.getCredential());
			_client.setType(Session.TYPE_IMAGE);
			_client.setMode(Session.MODE_STREAM);
			_client.setDataChannelAuthentication(DataChannelAuthentication.SELF);
			_client.setDataChannelProtection(GridFTPSession.PROTECTION_SAFE);
			// look for the end of each block transfer every 10 ms, not every 2 s
			_client.setClientWaitParams(Session.DEFAULT_MAX_WAIT, 10);
		} catch (Exception e) {
			logger.error("[" + _ip + ":" + _port + "] GridFTP connection failed: " + e);
			stopThread(false);
			return;
		}
		// The server holds every piece and never chokes, so the state is set as if an unchoke and
		// a full bitfield had arrived; checkDLPossible then lets the download manager start
		// sending requests.
		_state.setState(PeerState.TRANSFERING);
		_state.setLocalChoked(false);
		_state.setLocalInterested(true);
		_state.checkSeed();
		_dm.checkDLPossible();

		Request req;
		while ((req = nextRequest()) != null) {
			FTPBuffer fb = new FTPBuffer(req.getSize());
			try {
				// The data lands after the first Messages.Length.PIECE bytes, the room a PIECE
				// header takes, so the buffer has the layout that blocks from peers have.
				fb.position(Messages.Length.PIECE);
				_client.setPassive();
				_client.setLocalActive();
				// Absolute file offset = index * piece size + offset in the piece, widened to long
				// before multiplying, e.g. index 3, pieces of 262144, offset 16384 give 802816;
				// above 2 GiB an int product would overflow.
				_client.extendedGet(_pfnURI.getPath(), req.getOffset() + (long) req.getIndex() * _dm.getPIECE_SIZE(),
						req.getSize(), fb, null);
			} catch (Exception e) {
				logger.error("[" + _ip + ":" + _port + "] GridFTP transfer failed: " + e);
				fb.release();
				stopThread(false);
				break;
			}
			// The limit is set where the transfer stopped writing and the position goes back to
			// the data start, so readers see exactly the received bytes.
			fb.setLimit(fb.getBuffer().position());
			fb.position(Messages.Length.PIECE);
			_stats.receivedBytes(req.getSize());
			_dm.getStats().receivedBytes(req.getSize());
			// False when sendCancel removed the request during the transfer; the data is then
			// dropped and its buffer released.
			if (_state.removeRequested(req)) {
				_state.setUnSnubbed();
				_state.resetRequestsTime();
				_dm.writeBlock(new DiskRequest(req.getIndex(), req.getOffset(), fb.getBuffer(), this));
				_dm.wakeUpThread();
			} else {
				fb.release();
			}
		}
	}

	/**
	 * Blocks until a request is queued or _noProblem turns false; an interrupt or a stop returns
	 * null, which ends the loop in run.
	 */
	private synchronized Request nextRequest() {
		while (_noProblem && _queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		return _noProblem ? _queue.removeFirst() : null;
	}

	public synchronized boolean request(Request req) {
		// Refuses requests until run has finished the connection setup.
		if (_state.getState() != PeerState.TRANSFERING)
			return false;
		// Recorded in _state as well, so the removeRequested check in run can tell whether the
		// block is still wanted.
		_state.addRequest(req);
		_queue.addLast(req);
		notify();
		return true;
	}

	public synchronized boolean sendCancel(Request req) {
		// A request that nextRequest already took is no longer queued; removing it from _state
		// still makes run discard its data when it arrives.
		_queue.remove(req);
		_state.removeRequested(req);
		return true;
	}

	public synchronized void stopThread(boolean issueCallback) {
		super.stopThread(issueCallback);
		// Wakes nextRequest so run sees the stop; closing the client makes a transfer in progress
		// fail, and errors from closing are only logged.
		notify();
		try {
			if (_client != null)
				_client.close();
		} catch (Exception e) {
			logger.debug("Error closing the GridFTP connection: " + e);
		}
	}
}
