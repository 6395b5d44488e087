package jalveRia;

import jalveRia.messages.Handshake;
import jalveRia.messages.Messages;
import jalveRia.network.GTSocket;
import jalveRia.network.GTSocketFactory;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.DiskRequest;
import jalveRia.struct.GTURI;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSException;

/***
 * @file PeerConnection.java
 * This class handles connection management of peers.
 * A PeerConnection has some states, which are handled by PeerState class.
 * When a new PeerConnection is created it creates the Outgoing thread 
 * that handles send queue.
 */
public class PeerConnection extends Thread {
	
	// Logger class
	private static Logger logger = Logger.getLogger(PeerConnection.class);
	
	// Prefix for log entries
	private final String LOGPREFIX;
	
	// The manager of the download
	protected DownloadManager _dm;
	// Ip address of the socket
	protected String _ip;
	// PFN of Peer
	protected GTURI _pfnURI;
	// Port of the socket
	protected int _port;
	// Socket describing this connection
	protected GTSocket _sck;
	// Statistics about peer
	protected PeerStats _stats;
	// Manager of outgoing messages
	protected Outgoing _out;
	// state of the peer
	protected PeerState _state;
	
	// If there aren't problem with transfering
	protected boolean _noProblem;
	// Is the peer thread needs to send an unchoke message after startup
	protected boolean _startUnchoked;
	// If this is an incoming connection
	protected boolean _incomingConnection;
	// If the remote peer is using GridFTP
	protected boolean _isGFTP;

	// Value to identify the connection
	protected double handle;
	
	/**
	 * Class constructor, used for testing
	 * @param seed
	 * @param remoteInt
	 * @param localChoked
	 * @param snub
	 * @param state
	 * @throws Exception
	 */
	public PeerConnection(boolean seed, boolean remoteInt, boolean localChoked, boolean snub,
			int state) throws Exception {
		// Test-only constructor: _dm, _sck and _out stay null, so methods that use them cannot run
		// on this instance.
		_stats = new PeerStats(32 * 1024, 100, 2);
		_state = new PeerState(seed, remoteInt, localChoked, snub, state);
		_noProblem = true;
		_startUnchoked = false;
		_isGFTP = false;
		_pfnURI = new GTURI(GTURI.GridTorrent,"localhost",6881, "something");
		LOGPREFIX = "testip:testport";
	}

	/**
	 * Class constructor, used when a peer wants to connect to us
	 * @param dm
	 * @param peerURI
	 * @param sck
	 * @param remotehandle
	 */
	public PeerConnection(DownloadManager dm, GTURI peerURI, GTSocket sck, double remotehandle) {
		_incomingConnection = true;
		_startUnchoked = false;
		_isGFTP = false;
		_noProblem = true;
		_state = new PeerState(dm.getPiecesNumber(), _isGFTP);
		_dm = dm;
		_sck = sck;
		_pfnURI = peerURI;
		_ip = peerURI.getHostIP();
		_port = peerURI.getPort();
		handle = remotehandle;
		
		LOGPREFIX="["+_ip+":"+_port+"]";
		
		// If PeerStats cannot be built, _noProblem is false and run's main loop never iterates.
		try {
			_stats = new PeerStats(_dm.getPIECE_SIZE());
		} catch (Exception e) {
			_noProblem = false;
		}

		logger.info(LOGPREFIX+" Creating an incoming connection");
	}
	
	/**
	 * Class constructor, used when we want to connect to a peer
	 * @param dm
	 * @param peerURI
	 */
	public PeerConnection(DownloadManager dm, GTURI peerURI) {
		_incomingConnection = false;
		_startUnchoked = false;
		_isGFTP = false;
		_noProblem = true;
		_state = new PeerState(dm.getPiecesNumber(), _isGFTP);
		_dm = dm;
		_pfnURI = peerURI;
		_ip = _pfnURI.getHostIP();
		_port = _pfnURI.getPort();
		LOGPREFIX="["+_ip+":"+_port+"]";

		
		try {
			_stats = new PeerStats(_dm.getPIECE_SIZE());
		} catch (Exception e) {
			_noProblem = false;
		}
		logger.info(LOGPREFIX+" Creating an outgoing connection to peer ");
	}
	
	/**
	 * Inizialize connection with remote peer, both incoming and outgoing.
	 * @return
	 */
	public boolean handshake() {
		
		logger.debug(LOGPREFIX+" Peer initiated");
		
		// Handshaking state
		_state.setState(PeerState.HANDSHAKING);
		//GSI initialization and handshake
		if(!_incomingConnection)
		try {
			initializeGSI();
			handshakeGridTorrent();
			exchangeURIs();
		} catch (SecurityException e1) {
			logger.error(LOGPREFIX+" Security error: ", e1);
			stopThread(false);
			return false;
		} catch (IOException e1) {
			logger.error(LOGPREFIX+" Error connecting with peer: ", e1);
			stopThread(false);
			return false;
		} catch (Exception e) {
			logger.error(LOGPREFIX+" Handshake failed: "+e);
			stopThread(false);
			return false;
		}
		logger.debug(LOGPREFIX+" Handshake succeeded");
		return true;
	}
		
	/**
	 * Thread's main method.
	 * Here the thread is initialized and connection with remote peer is managed.
	 */
	public void run() {

		// ################################
		// GSI INITIALIZATION AND HANDSHAKE
		// ################################
		if(!handshake())
			return;
		
		// Outgoing manager
		_out = new Outgoing(this, _dm.getFailureRate());
		_out.setDaemon(true);
		_out.start();
		
		// Set the state to the transfering one
		_state.setState(PeerState.TRANSFERING);
		
		// Send a bitfield message
		Messages bitfield_msg = new Messages();
		bitfield_msg.bitfield(_dm);
		Messages pex_msg = new Messages();
		pex_msg.pex(_dm.getActivePeerList());
		
		try {
			write(bitfield_msg);
			write(pex_msg);
		} catch (IOException e) {
			stopThread(false);
		}
		
		// If the peer is not chocked, in order to start the download as soon 
		// as possible
		if (_startUnchoked)
			sendUnChoke();
		
		// Main loop read a message at each iteration
		while (_noProblem) {
			checkMessage();
		}
		stopThread(false);
		logger.info(LOGPREFIX+" Connection with peer ended");
	}
	
	   /***************************************
	    ** INITIALIZE THE GRID SECURITY INFRASTRUCTURE
	    ***************************************/
	
	private void initializeGSI() throws IOException, GSSException, SocketTimeoutException {

		// Create the secure socket for authentication
		_sck = GTSocketFactory.getGTSocket(
				_dm.getAuthentication(), 
				_dm.getIntegrity(), 
				_dm.getEncryption());
		
		// Perform authentication (if enabled) and set FTP parameters
		_sck.initialize();
		
		InetSocketAddress peerAddress = new InetSocketAddress(_ip, _port);

		// Try the connection with the remote peer
		_sck.connect(peerAddress, CONNECT_TIMEOUT);

		// Do the handshake for ftp
		_sck.handshake(true);
	}
	
	   /***************************************
	    ** GRIDTORRENT HANDSHAKE
	    ***************************************/
	
	/**
	 * Try to handshake with a remote peer by exchanging info hashes.
	 * If there a missmatch between local and remote info hashes an 
	 * exception is thrown
	 * @throws Exception
	 */
	private void handshakeGridTorrent() throws Exception {
		logger.trace(LOGPREFIX+" Hanshake started");
		//Handshake for GridFTP
		String localInfoHash = _dm.getRLS().getUID();
		Handshake local = new Handshake(localInfoHash, Handshake.getRandomHandle());
		// On outgoing connections, the handle passed to the incoming constructor is replaced by
		// this random one.
		handle = local.getHandle();
		Handshake remote = null;
		_sck.send(local.getBuffer());
		logger.trace(LOGPREFIX+" sent info_hash "+localInfoHash);
		remote = new Handshake(_sck.recv());
		String remoteInfoHash = new String(remote.getInfoHash());
		logger.trace(LOGPREFIX+" received info_hash "+remoteInfoHash);
		// The send buffer comes from the shared pool and goes back to it once the handshake has
		// been sent.
		ByteBufferPool.getInstance().freeBuffer(local.getBuffer());
		if(!remoteInfoHash.matches(localInfoHash)){
			throw new Exception(LOGPREFIX+" local and remote info_hash are different");
		}
		logger.trace(LOGPREFIX+" Hanshake finished");
	}
	
	/**
	 * Send the local URI to the remote peer and check the URI it sends back
	 * @throws Exception
	 */
	private void exchangeURIs() throws Exception {
		logger.trace(LOGPREFIX+" URI EXCHANGE started");
	//Send the local GT URI
		Messages msg = new Messages();
		msg.uri(_dm.getRLS().getPFN());
		logger.trace(LOGPREFIX+" got URI msg");
		_sck.send(msg.getBuffer());
		logger.trace(LOGPREFIX+" URI msg sent");

		ByteBufferPool.getInstance().freeBuffer(msg.getBuffer());

	//Wait for the remote GT URI
		ByteBuffer buffer = _sck.recv();
		logger.trace(LOGPREFIX+" got URI");
		// Reply layout: 4-byte length, 1-byte type (11 for URI), then the string.
		int length = buffer.getInt();
		
		// Remember that length has been read
		if (length < 0) 
			throw new Exception("Erroneous length in message");
		
		// Read the command type (11 = URI message)
		byte cmd = buffer.get();

		if (cmd != PeerState.URI) 
			throw new Exception("Erroneous cmd in message");
		
		GTURI tmpuri = GTURI.parseGTURI(Messages.getString(buffer));
		logger.debug(LOGPREFIX+" Remote peer has sent his URI: "+tmpuri);
		
		if (tmpuri == null) {
			throw new Exception("Erroneous GTURI in message");
		}
		logger.trace(LOGPREFIX+"parsed URI");
		// _ip and _port are taken from _pfnURI, the URI given to the constructor, not from the
		// parsed reply.
		_ip = _pfnURI.getHostIP();
		_port = _pfnURI.getPort();
		logger.trace(LOGPREFIX+" URI EXCHANGE finished");
	}
	
	/**
	 * Check the received message
	 */
	private void checkMessage() {
		try {
			// We will set this variable only after the
			// reception of the header of this message
			ByteBuffer buffer;
			int length;
			byte cmd;
			
			buffer = read();
			length = buffer.getInt();
			// A zero length marks a keepalive with no type byte. It is counted in both stats
			// objects as message type 13.
			if (length > 0) {
				cmd = analyseBuffer(buffer);
				
				// If we're using the same buffer for
				// evaluating incoming messages, then
				// we shall not release it back to the pool
				// before we're done using it
				if (cmd != PeerState.PIECE) 
					ByteBufferPool.getInstance().freeBuffer(buffer);
			} else {
				logger.debug(LOGPREFIX+" Received message keepalive");
				_stats.addRecvMsg(PeerState.KEEPALIVE);
				_dm.getStats().addRecvMsg(PeerState.KEEPALIVE);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(LOGPREFIX+" Error checking peer message ", e);
			// If the remote peer close the connection
			//the socket in this side end in a dead lock state
			stopThread(false);
		}
	}
	
	/**
	 * Extract the message type in the buffer and execute the corresponding action.
	 * Peer messages are then analyzed and then set corresponding values to inner
	 * variables.
	 * @param buffer
	 * @return
	 * @throws IOException
	 */
	private byte analyseBuffer(ByteBuffer buffer) throws IOException {
		byte cmd = buffer.get();
		
		// The type byte indexes PeerState.MESSAGES, so it is range-checked first. Unknown types
		// are not counted in the stats.
		if (cmd < 0 || cmd >= PeerState.MESSAGES.length) {
			logger.warn(LOGPREFIX+" Received message with unknown type " + cmd);
			return cmd;
		}
		
		// Add this peer message
		_stats.addRecvMsg(cmd);
		_dm.getStats().addRecvMsg(cmd);

		logger.debug(LOGPREFIX+" Received message "
				+ PeerState.MESSAGES[cmd]);
		switch (cmd) {
			case PeerState.CHOKED: // Choke
				// Once the remote peer chokes us, it will not serve our outstanding requests, so
				// they are released for other peers.
				logger.debug(LOGPREFIX+" Remote peer is choking you");
				_state.setLocalChoked(true);
				_state.cancelRequests(_dm);
				break;
			case PeerState.UNCHOKED: // Unchoke
				logger.debug(LOGPREFIX+" Remote peer is unchoking you"); 
				_state.setLocalChoked(false);
				// Downloading is reconsidered only if we still want something from this peer.
				if (_state.isLocalInterested()) {
					_dm.checkDLPossible();
				}
				break;
			case PeerState.INTERESTED: // Interested
				logger.debug(LOGPREFIX+" Remote peer is interested");this.setRemoteInterested(true);
				break;
			case PeerState.UNINTERESTED: // Not interested
				logger.debug(LOGPREFIX+" Remote peer is not interested");this.setRemoteInterested(false);
				break;
			case PeerState.HAVE: { // Have
				int pieceNumber = buffer.getInt();
				logger.debug(LOGPREFIX+" Remote peer has " + pieceNumber);
				// The index comes from the network and is range-checked before it is used to mark
				// availability.
				if (pieceNumber < 0 || pieceNumber >= _dm.getPiecesNumber()) {
					logger.warn(LOGPREFIX+" Remote peer sent an invalid piece index " + pieceNumber);
					break;
				}
				_state.setAvailable(pieceNumber, true);
				
				// Interest is checked only on the false-to-true edge. A Have cannot make an
				// interested peer uninteresting.
				if (!_state.isLocalInterested())
					this.checkInterested(pieceNumber);
				
				_state.checkSeed();
				
				// If a different message has improved our status of interested
				if (_state.isLocalInterested())
					_dm.wakeUpThread();
				break;
			}
			case PeerState.BITFIELD: // Bitfield
				logger.debug(LOGPREFIX+" Remote peer has sent BitField");
				setBitField(buffer);
				// After a bitfield, interest is recomputed over all pieces, and a message goes out
				// only when it changes.
				checkInterested();
				_state.checkSeed();
				break;
			case PeerState.REQUEST: { // Request
				Request req = new Request(buffer.getInt(), buffer.getInt(), buffer.getInt(), false);
				logger.debug(LOGPREFIX+" Remote peer has requested: " + req);
				respondTo(req);
				break;
			}
			case PeerState.PIECE: { // Piece download
				// Everything left after the index and offset is taken as the block, so the block
				// size comes from the buffer limit. For example, a 16384-byte block leaves
				// remaining() at 16384 once 4+1+4+4 header bytes are read.
				Request req = new Request(buffer.getInt(), buffer.getInt(), buffer.remaining(), false);
				logger.debug(LOGPREFIX+" Remote peer has sent: " + req);
				
				if(!req.checkRequest(_dm.getRLS().getGTAttrs())){					
					logger.warn(LOGPREFIX+" Remote peer sent an invalid request");
					ByteBufferPool.getInstance().freeBuffer(buffer);
					break;
				}
				
				// Only blocks we actually requested are written to disk. A block that is not
				// pending, such as one already cancelled or taken by another peer in endgame, is
				// logged and dropped.
				boolean expectedRequest = _state.removeRequested(req);
				
				if (expectedRequest) {
					// Reset the time of the last piece
					_state.setUnSnubbed();
					_state.resetRequestsTime();
					_dm.writeBlock(new DiskRequest(req.getIndex(), req.getOffset(), buffer, this));
					_dm.wakeUpThread();
					
					// Little hack to avoid the buffer releasing
					// We'll release this buffer after it has been processed
					buffer = null;
				} else {
					logger.warn(LOGPREFIX+" Remote peer has sent: " + req + " but piece was discarded (not requested)");
					ByteBufferPool.getInstance().freeBuffer(buffer);
				}
				
				break;
			}
			case PeerState.CANCEL: { // Cancel
				
				// The cancel goes to the outgoing queue so that a piece for this request not yet
				// sent can be dropped.
				Request req = new Request(buffer.getInt(), buffer.getInt(), buffer.getInt(), false);
				_out.cancel(req);
				
				logger.debug(LOGPREFIX+" Remote peer has canceled: " + req);
				
				break;
			}
			case PeerState.PEX: { // Peer exchange
				
				Vector<String> peerlist = Messages.getArrayList(buffer);
				
				logger.debug(LOGPREFIX+" Remote peer has sent a list with "+peerlist.size()+" peers");
				
				_dm.addPeerList(peerlist);
				
				break;
			}
			case PeerState.URI: { // URI
				
				GTURI tmpuri = GTURI.parseGTURI(Messages.getString(buffer));
				logger.debug(LOGPREFIX+" Remote peer has sent his URI: "+tmpuri);
				
				if(tmpuri != null)
					_pfnURI = tmpuri;
				
				break;
			}
			default:
				break;
		}
		
		return cmd;
	}

	/**
	 * Receive a bitfield messages from remote peer, and set the corresponding
	 * boolean values in state.
	 * @param buffer
	 */
	private void setBitField(ByteBuffer buffer) {
		_state.setBitField(buffer,_dm.getPiecesNumber());
	}

	/**
	 * Receive a message from remote peer and updates stats
	 * @return
	 * @throws IOException
	 */
	private ByteBuffer read() throws IOException {
		ByteBuffer dst;
		dst = _sck.recv();
		// The full received buffer length, header included, counts as received bytes.
		int deltaRead = dst.limit();
		_stats.receivedBytes(deltaRead);
		_dm.getStats().receivedBytes(deltaRead);
		return dst;
	}

	/**
	 * Send a message to remote peer
	 * @param msg
	 * @throws IOException
	 */
	private void write(Messages msg) throws IOException {
		
		// With trace logging on, a stack dump shows where each type-12 message is sent from.
		if(logger.isTraceEnabled() && msg.getMsgType() == PeerState.INVALID)
			Thread.dumpStack();
		
		_stats.addSendMsg(msg.getMsgType());
		_dm.getStats().addSendMsg(msg.getMsgType());
		
		// If the outgoing thread is not running (before run starts it, or after stopThread clears
		// it), the message is counted in the stats but never sent.
		if(_out != null)
			_out.send(msg);
	}

	/**
	 * Check if the peer is interesting (is the PeerConnection interested in a piece about
	 * to be downloaded?). If it wasn't interesting before, then send a message to
	 * the remote user that tells him we're interested
	 * @throws IOException
	 */
	private void checkInterested() throws IOException {
		Messages intr;
		Messages notIntr;
		
		boolean newInterested = false;
		
		int nPieces = _dm.getPiecesNumber();
		// We are interested if the peer has any piece that is not yet checked locally. Interested
		// or Not interested is sent only when the value changes.
		for (int i = 0; i < nPieces; i++)
			if (!_dm.isPieceChecked(i) && _state.isAvailable(i)) {
				newInterested = true;
			}

		if (newInterested && !_state.isLocalInterested()) {
			intr = new Messages();
			logger.debug(LOGPREFIX+" Message to remote peer i am interested");
			intr.interested();
			write(intr);
		} else if (!newInterested && _state.isLocalInterested()) {
			notIntr = new Messages();
			logger.debug(LOGPREFIX+" Message to remote peer i am not interested");
			notIntr.notInterested();
			write(notIntr);
		}
		_state.setLocalInterested(newInterested);
	}

	/**
	 * Check if the peer has sent a useful piece of information and update the corresponding var in state
	 * @param pieceNumber
	 * @throws IOException
	 */
	private void checkInterested(int pieceNumber) throws IOException {        
		// Here interest depends only on this one piece. The caller invokes this only while we are
		// not interested.
		boolean newInterested = !_dm.isPieceChecked(pieceNumber);
		
		if (newInterested && !_state.isLocalInterested()) {
			Messages intr = new Messages();
			logger.debug(LOGPREFIX+" Message to remote peer i am interested");
			intr.interested();
			write(intr);
		}
		
		_state.setLocalInterested(newInterested);
	}

	/**
	 * This function creates an appropriate piece message for a Request object
	 * The remote peer is interested in receiving that piece.
	 * If the request is forged we stop the thread.
	 * @param req
	 * @throws IOException
	 */
	private void respondTo(Request req) throws IOException {
		// A request that fails checkRequest closes the whole connection instead of being skipped.
		if(req.checkRequest(_dm.getRLS().getGTAttrs())){
			Messages resp = new Messages();
			logger.debug(LOGPREFIX+" Sending to remote peer: " + req);
			resp.piece(_dm.getBlock(req), req);
			write(resp);
		}
		else {
			logger.debug(LOGPREFIX+" Sending to remote peer: " + req);
			stopThread(false);	
		}
	}
	
	/**
	 * Stop the connection with the current remote peer
	 * @param issueCallback 	not used
	 */
	public synchronized void stopThread(boolean issueCallback) {
		// The flag is cleared before the early return, so run's loop ends even when the state was
		// already 500. The state check makes repeated calls, from this thread or from outside, do
		// the cleanup only once.
		_noProblem = false;
		
		// Already blocked
		if (PeerState.BLOCKED == _state.getState())
			return;

		_state.setState(PeerState.BLOCKED);

		logger.debug(LOGPREFIX+" Canceling pending requests to peer");
		// Our pending block requests to this peer are handed back to the download manager before
		// the outgoing thread and socket go away.
		_state.cancelRequests(_dm);

		logger.debug(LOGPREFIX+" Stopping outgoing thread to peer");
		if (_out != null && _out.isAlive())
			_out.stopThread();
		_out = null;
		logger.debug(LOGPREFIX+" Closing socket to peer");
		try {
			if (_sck != null && !_sck.isClosed()) {
				_sck.close();
			}
		} catch (Exception e) {
			logger.error(LOGPREFIX+" Error closing socket with peer: ", e);
		}
	}
	
	///////////////////////////////////////
	//// PEER'S SEND FUNCTIONS ////////////
	/////////////////////////////////////
	
	/**
	 * Ask a piece to the remote peer and adds a new pending request
	 * to the state
	 * @param pieceNumber
	 * @param pieceOffset
	 * @param pieceLength
	 * @param endgame
	 * @return
	 */
	public boolean request(int pieceNumber, int pieceOffset, int pieceLength,
			boolean endgame) {
		// Requests, cancels, PEX, Have, choke and unchoke go out only in state 300 (transferring).
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a REQUEST to a non-transfering peer");
			return false;
		}
		
		Messages req = new Messages();
		logger.debug(LOGPREFIX+" I am asking piece #"+pieceNumber+":"+pieceOffset+"->"+(pieceOffset+pieceLength));
		// The request is recorded before it is sent, so the matching piece message is recognised
		// by removeRequested.
		_state.addRequest(new Request(pieceNumber, pieceOffset, pieceLength,
				endgame));
		req.request(pieceNumber, pieceOffset, pieceLength);
		try {
			write(req);
		} catch (IOException e) {
			stopThread(false);
		}
		return true;
	}

	/**
	* Ask a piece for an object of Request class to the remote peer 
	* and adds a new pending request to the state
	* @param req
	* @return
	*/
	public boolean request(Request req) {
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a REQUEST to a non-transfering peer");
			return false;
		}
		
		Messages msgReq = new Messages();
		logger.debug(LOGPREFIX+" I am asking piece "+req);
		_state.addRequest(req);
		msgReq.request(req);
		try {
			write(msgReq);
		} catch (IOException e) {
			stopThread(false);
		}
		return true;
	}
	
	/**
	 * Send a cancel message to the remote peer
	 * @param request
	 * @return
	 */
	public boolean sendCancel(Request request) {
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a CANCEL to a non-transfering peer");
			return false;
		}

		logger.debug(LOGPREFIX+" I am canceling request "+request);
		boolean requestRemoved = _state.removeRequested(request); 
		// A Cancel is sent only for a request that was still pending. Otherwise the peer is not
		// told anything.
		if (requestRemoved) {
			Messages cancel = new Messages();
			cancel.cancel(request.getIndex(), request.getOffset(),
					request.getSize());
			try {
				write(cancel);
			} catch(IOException e) {
				stopThread(false);
			}
		}
		return true;
	}
	
	/**
	 * Send a pex message to the remote peer
	 * @param peerlist
	 * @return
	 */
	public boolean sendPEX(Vector<String> peerlist) {
		if(_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a PEX to a non-transfering peer");
			return false;
		}

		// The peer's own URI is left out of the list it receives, then appended back to the
		// caller's Vector. Vector.remove drops only the first match, and add puts the URI at the
		// end, so the list order can change.
		peerlist.remove(_pfnURI.toString());
		logger.debug(LOGPREFIX+" I am sending PEX message");
		Messages msg = new Messages();
		msg.pex(peerlist);
		peerlist.add(this._pfnURI.toString());
		try {
			write(msg);
		} catch(IOException e) {
			stopThread(false);
		}
		return true;
	}
	/**
	 * Send a have message to the remote peer
	 * @param pieceNumber
	 * @return
	 */
	public boolean sendHave(int pieceNumber) {
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a HAVE to a non-transfering peer");
			return false;
		}

		logger.debug(LOGPREFIX+" I am sending HAVE message");
		Messages msg = new Messages();
		msg.have(pieceNumber);

		try {
			write(msg);
		} catch(IOException e) {
			stopThread(false);
		}

		return false;
	}

	/**
	 * Send a choke message to the remote peer
	 * @return
	 */
	public boolean sendChoke() {
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a CHOKE to a non-transfering peer");
			return false;
		}
		logger.debug(LOGPREFIX+" I am sending CHOKE message");
		
		Messages choke = new Messages();
		_state.setRemoteChoked(true);
		choke.choke();
		
		try {
			write(choke);
		} catch(IOException e) {
			stopThread(false);
		}
		return false;
	}

	/**
	 * Send a unchoke message to the remote peer
	 * @return
	 */
	public boolean sendUnChoke() {
		if (_state.getState() != PeerState.TRANSFERING) {
			logger.warn(LOGPREFIX+" Tried to send a UNCHOKE to a non-transfering peer");
			return false;
		}
		logger.debug(LOGPREFIX+" I am sending UNCHOKE message");
		Messages unchoke = new Messages();
		_state.setRemoteChoked(false);
		unchoke.unchoke();
		
		try {
			write(unchoke);
		} catch(IOException e) {
			stopThread(false);
		}
		return false;
	}
	
	
	/**
	 * Update the number of sent bytes
	 * @param length
	 */
	public void sent(int length) {
		_dm.getStats().sentBytes(length);
	}

	/**
	 * Return the per-mille of the file held by this peer
	 * @return int
	 */
	public int getPercentDone() {
		int sum = 0;

		for(int i = 0; i < _dm.getPiecesNumber(); i++) 
			if(_state.isAvailable(i)) 
				sum++;
		
		// Per-mille, truncated. For example, 37 of 50 pieces gives 37*1000/50 = 740. With zero
		// pieces this throws ArithmeticException.
		sum = (sum * 1000) / (_dm.getPiecesNumber());
		return sum;
	}
	
	 /******************
	  *The getters
	  ***************
	  */
	
	public int getPort() {
		return _port;
	}

	public GTSocket getSocket() {
		return _sck;
	}
	
	public PeerStats getStats() {
		return _stats;
	}
	
	public String getIp() {
		return _ip;
	}
		
	/**
	 * Set to true if we start unchoked
	 */
	public void startUnChoked() {
		_startUnchoked = true;
	}
	  
	/**
	 *  Peer's states
	 */
	public boolean isConnecting() {
		// States: 100 connecting, 200 handshaking, 300 transferring, 500 blocked (stopped).
		if(_state.getState() == PeerState.CONNECTING)
			return true;
		return false;
	}
	  
	public boolean isHandshaking() {
		if(_state.getState() == PeerState.HANDSHAKING)
			return true;
		return false;
	}
	  
	public boolean isActive() {
		if (_state.getState() == PeerState.TRANSFERING) 
			return true;
		return false;
	}

	public boolean isBlocked() {
		if (_state.getState() == PeerState.BLOCKED) 
			return true;
		return false;
	}
	
	/**
	 * If a transfer is available but protocol exchange still running
	 * @return
	 */
	public boolean transferAvailable() {
		if(_state.transferAvailable() || _isGFTP)
			return true;
		else
			return false;
	}
	
	/**
	 * If a piece is available for the peer
	 * @param index
	 * @return
	 */
	public boolean isAvailable(int index) {
		return _state.isAvailable(index);
	}

	public int getNbRequests() {
		return _state.getNbRequests();
	}
	  
	/**
	 * Return true if a request was queued to this peer
	 * @param req
	 * @return
	 */
	public boolean hasRequested(Request req) {
		return _state.hasRequested(req);
	}
	
	/**
	 * Set to snubbed state the peer
	 */
	public void setSnubbed() {
		logger.debug(LOGPREFIX+" Local peer is snubbed");
		_state.setSnubbed();
	}
	  
	/**
	 * Set to unsnubbed the state of the peer
	 */
	public void setUnSnubbed() {
		logger.debug(LOGPREFIX+" Local peer is unsnubbed");
		_state.setUnSnubbed();
	}
	
	/**
	 * Is the client snubbed
	 * @return
	 */
	public synchronized boolean isSnubbed() {
		return _state.isSnubbed();
	}
	
	/**
	 * Return the expired requests, to verify if the peer can really
	 * be snubbed
	 * @return
	 */
	public Vector<Request> getExpiredRequests() {
		return _state.getExpiredRequests();
	}
	
	/***
	 * Get the list of pending requests
	 * @return String
	 */
	public String getRequests()
	{
		return _state.getRequests();
	}
	
	/**
	 * Return the pending requests of this peer in endgame mode
	 * @return Vector<Request>
	 */
	public Vector<Request> getEndgameRequests() {
		return _state.getEndgameRequests();
	}
	  
	public boolean incomingConnection() {
		return _state.incomingConnection();
	}
	  
	public boolean isSeed() {
		return _state.isSeed();
	}
	  
	public boolean isRemoteInterested() {
		return _state.isRemoteInterested();
	}
	
	public void setRemoteInterested(boolean status) {
		_state.setRemoteInterested(status);
	}
	
	public boolean isRemoteChoked() {
		return _state.isRemoteChoked();
	}
	
	public void setRemoteChoked(boolean status) {
	    _state.setRemoteChoked(status);
	}

	public boolean isLocalChoked() {
		return _state.isLocalChoked();
	}
	
	public void setLocalChoked(boolean status) {
		_state.setLocalChoked(status);
	}
	
	public boolean isLocalInterested() {
		return _state.isLocalInterested();
	}
	
	public void setLocalInterested(boolean status) {
		_state.setLocalInterested(status);
	}
	
	@Override
    public boolean equals(Object o) {
		if(!(o instanceof PeerConnection)) {
			return false;
		}
		
		PeerConnection pc = (PeerConnection)o;
		
		if(this == pc) {
			return true;
		}
		
		// Two connections are equal when their IP and port match. Handle and direction are
		// ignored.
		if(!pc.getIp().equals(this._ip)) {
			return false;
		}
		
		if(pc.getPort() != this._port) {
			return false;
		}
		
		return true;
	}
	
	
	public double getHandle() {
		return handle;
	}
	/**
	 * Used as the connect timeout in initializeGSI.
	 */
	public static final int CONNECT_TIMEOUT = 30000; // milliseconds
	public static final int KEEPALIVE_TIMEOUT = 60000; // milliseconds
}
