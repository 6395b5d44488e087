package jalveRia;

import jalveRia.messages.Messages;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class represents the communication state between a local GTorrent peer
 * and a remote peer 
 */
public class PeerState {

	/**
	 * Shared by every instance, so all peers log under one category.
	 */
	private static Logger logger = Logger.getLogger(PeerState.class);

	/*** Protocol handshake protocol string (magic constant)**/
	public static final byte[] PROTOCOL = { 'G', 'r', 'i', 'd', 'T', 'o', 'r',
		'r', 'e', 'n', 't', ' ', 'p', 'r', 'o', 't', 'o', 'c', 'o', 'l' };

	/**
	 * Eight bytes, all zero from Java array defaults.
	 */
	public static final byte[] RESERVED = new byte[8];

	/**
	 * Message type codes; each one indexes its own name in MESSAGES.
	 */
	public static final byte CHOKED = 1;
	public static final byte UNCHOKED = 2;
	public static final byte INTERESTED = 3;
	public static final byte UNINTERESTED = 4;
	public static final byte HAVE = 5;
	public static final byte BITFIELD = 6;
	public static final byte REQUEST = 7;
	public static final byte PIECE = 8;
	public static final byte CANCEL = 9;
	public static final byte PEX = 10;
	public static final byte URI = 11;
	public static final byte INVALID = 12;
	public static final byte KEEPALIVE = 13;
	public static final byte HANDLE = 14;

	/**
	 * Slot 0 has no type code, so MESSAGES[type] gives the name of every code from CHOKED (1) to
	 * HANDLE (14).
	 */
	public static final String MESSAGES[] = { "NONE", "choke", "unchoke", "interested",
			"uninterested", "have", "bitfield", "request", "piece", "cancel", "pex", "uri", "invalid", "keepalive", "handle"};

	/**
	 * Connection life-cycle values held in _state.
	 */
	public static final int CONNECTING = 100;
	public static final int HANDSHAKING = 200;
	public static final int TRANSFERING = 300;
	public static final int DISCONNECTED = 400;
	public static final int BLOCKED = 500;

	// declaration of the different booleans used to store the TCP connection
	// state with the remote peer
	private boolean _localIsChoked;
	private boolean _remoteIsChoked;
	private boolean _localIsInterested;
	private Vector<Request> _localHasRequested;
	private boolean _remoteIsInterested;
	private boolean _snubbed;

	// bitfield of available pieces
	private boolean[] _available;

	/*** Will be true if local peer accepted TCP connection request **/
	private boolean _incomingConnection;

	/** True when local know that remote peer has all the pieces */
	private boolean _isSeed;

	private int _state = CONNECTING;

	/**
	 * This constructor never creates _available or _localHasRequested, so the bitfield, request
	 * and seed methods throw NullPointerException on such an instance. _incomingConnection stays
	 * false here.
	 */
	public PeerState(boolean seed, boolean remoteIsInterested,
			boolean localIsChoked, boolean snubbed, int state)
	throws Exception {
		_isSeed = seed;
		_localIsChoked = localIsChoked;
		_remoteIsInterested = remoteIsInterested;
		_snubbed = snubbed;
		_state = state;
	}

	/*** Create and Initialize new PeerState
	 * 
	 * Initiates to:
	 * 	- localIsChoked = true
	 * 	- localIsInterested = false
	 * 	- remoteIsChoked = true
	 * 	- remoteIsInterested = false
	 * 	- isSeed = false
	 * 	- snubbed = false
	 * 	- available = 0 or nTotalPieces, depending on [isGFTP] param
	 * 
	 * @param nbPieces Total number of pieces in the downloading TorrentFile
	 * @param isGFTP Swarm type (normal or GFTP)
	 */
	public PeerState(int nbPieces, boolean isGFTP) {

		// Connection was accepted locally. The other constructor leaves this false.
		_incomingConnection = true;
		_localIsChoked = false;
		_localIsChoked = true;
		_localIsInterested = false;
		_localHasRequested = new Vector<Request>();
		_remoteIsChoked = true;
		_remoteIsInterested = false;
		_isSeed = false;
		_snubbed = false;
		// The array length fixes the piece count for the life of this state. Every index passed to
		// the availability methods must lie in [0, nbPieces).
		_available = new boolean[nbPieces];
		if (isGFTP)
			Arrays.fill(_available, true);
		else
			Arrays.fill(_available, false);

	}

	public synchronized int getState() {
		return _state;
	}

	public synchronized void setState(int state) {
		_state = state;
	}

	/*** Parse remote peer bitfield
	 * 
	 * Update [_available] field, depending on the info
	 * found in [buffer]
	 * 
	 * @param buffer Message buffer where remote peer bitfield
	 * is located
	 * @param nbPieces Total number of pieces in the downloading TorrentFile
	 */
	public void setBitField(ByteBuffer buffer, int nbPieces) {
		// One bit per piece, rounded up to whole bytes: 10 pieces need (10 + 7) / 8 = 2 bytes.
		byte[] data = new byte[(nbPieces + 7) / 8];

		logger.debug("Setbitfield: "
				+ Messages.bitfield2String(buffer, (nbPieces + 7) / 8));

		// Consumes exactly that many bytes from the buffer. Throws BufferUnderflowException if
		// fewer remain.
		buffer.get(data);

		// Bits are read most significant first, so piece 0 is the top bit of byte 0. A byte 0xA0
		// marks pieces 0 and 2 available and piece 1 absent.
		for (int i = 0; i < _available.length; i++) {
			int index = i / 8;
			int bit = 7 - (i % 8);
			byte bData = data[index];
			// The shift sign-extends negative bytes, but the mask below keeps only the lowest bit,
			// so that does no harm.
			byte b = (byte) (bData >> bit);
			if ((b & 0x1) == 1) {
				setAvailable(i, true);
			} else {
				setAvailable(i, false);
			}
		}

	}

	public synchronized void setAvailable(int index, boolean status) {
		_available[index] = status;
	}

	public synchronized boolean isAvailable(int index) {
		return _available[index];
	}

	/**
	 * Vector add, remove and contains go through Request.equals. A new Request with the same
	 * piece, offset and size matches one already stored.
	 */
	public synchronized boolean addRequest(Request req) {
		return _localHasRequested.add(req);
	}

	public synchronized boolean removeRequested(Request req) {
		return _localHasRequested.remove(req);
	}

	/**
	 * Returns the oldest pending request. Throws ArrayIndexOutOfBoundsException when nothing is
	 * pending.
	 */
	public synchronized Request getRequest() {
		return _localHasRequested.get(0);
	}

	public synchronized boolean hasRequested(Request req) {
		return _localHasRequested.contains(req);
	}

	public synchronized int getNbRequests() {
		return _localHasRequested.size();
	}

	/**
	 * Restarts the expiration clock of every pending request.
	 */
	public synchronized void resetRequestsTime() {
		for (int i = 0; i < _localHasRequested.size(); i++) {
			Request request = null;
			try {
				request = _localHasRequested.get(i);
			} catch (Exception e) {
			}

			if (request != null)
				request.reSetTime();
		}
	}

	/**
	 * Empties the pending list and hands each block back to the download manager. Removal goes
	 * through the iterator, which avoids ConcurrentModificationException.
	 */
	public synchronized void cancelRequests(DownloadManager dl) {
		Iterator<Request> iter = _localHasRequested.iterator();
		while (iter.hasNext()) {
			Request req = iter.next();
			iter.remove();
			dl.setBlockFree(req);
		}
	}

	/**
	 * Returns a new Vector. Expired requests stay in the pending list until removed separately.
	 */
	public synchronized Vector<Request> getExpiredRequests() {
		Vector<Request> result = new Vector<Request>();
		Request request;
		Iterator<Request> iter = _localHasRequested.iterator();
		while (iter.hasNext()) {
			request = iter.next();
			if (request.hasExpired())
				result.add(request);
		}
		return result;
	}

	/**
	 * Lists all requests pending from local peer to remote peer */
	public synchronized String getRequests() {
		if (_localHasRequested.size() == 0)
			return "Requests pending - None";

		StringBuffer result = new StringBuffer();
		result.append("Requests pending [" + _localHasRequested.size() + "]"
				+ "\n");
		for (Request request : _localHasRequested) {
			result.append("-> " + request + "\n");
		}
		return result.toString();
	}

	public synchronized Vector<Request> getEndgameRequests() {
		Vector<Request> result = new Vector<Request>();
		Request request;
		Iterator<Request> iter = _localHasRequested.iterator();
		while (iter.hasNext()) {
			request = iter.next();
			if (request.isEndgame())
				result.add(request);
		}
		return result;
	}

	public synchronized void setSnubbed() {
		_snubbed = true;
	}

	public synchronized void setUnSnubbed() {
		_snubbed = false;
	}

	public synchronized boolean isSnubbed() {
		return _snubbed;
	}

	public synchronized boolean incomingConnection() {
		return _incomingConnection;
	}

	public synchronized boolean isSeed() {
		return _isSeed;
	}

	public synchronized boolean isRemoteInterested() {
		return _remoteIsInterested;
	}

	public synchronized void setRemoteInterested(boolean status) {
		_remoteIsInterested = status;
	}

	public synchronized boolean isRemoteChoked() {
		return _remoteIsChoked;
	}

	public synchronized void setRemoteChoked(boolean status) {
		_remoteIsChoked = status;
	}

	public synchronized boolean isLocalChoked() {
		return _localIsChoked;
	}

	public synchronized void setLocalChoked(boolean status) {
		_localIsChoked = status;
	}

	public synchronized boolean isLocalInterested() {
		return _localIsInterested;
	}

	public synchronized void setLocalInterested(boolean status) {
		_localIsInterested = status;
	}

	/** Checks whether local peer and remote peer are ready
	 *  to start transferring data */
	public synchronized boolean transferAvailable() {
		// Only local flags and the state are checked. The remote choke and interest flags play no
		// part.
		if ((_localIsChoked == false) && (_localIsInterested == true) && (_state == TRANSFERING))
			return true;
		return false;
	}

	/*** Checks whether remote is a seed or not
	 * 
	 * Updates [_isSeed] flag.
	 */
	public synchronized void checkSeed() {
		// One missing piece returns with _isSeed unchanged. This method only ever sets the flag to
		// true. With zero pieces the remote counts as a seed at once.
		for (int i = 0; i < _available.length; i++) {
			if (_available[i] == false)
				return;
		}
		_isSeed = true;
		// Logged on every call once all pieces are available, not only the first time.
		logger.info("a connected peer is now a seed");
	}
}
