package priraVel;

import jalveRia.network.GTSocket;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * This class has been copied and changed from jalveRia.PeerConnection
 * class, as the protocol is exactly the same
 * 
 */
public class ControlConnection extends Thread {

	/**
	 * Written at the beginning of the message
	 */
	public static final String PROTOCOL = "GridTorrent Control protocol";
	private static Logger logger = Logger.getLogger(ControlConnection.class);

	/**
	 * The values for the state of this connection
	 */
	public static final int CONNECTING = 10;
	public static final int HANDSHAKING = 20;
	public static final int TRANSFERING = 30;
	public static final int DISCONNECTED = 40;
	public static final int BLOCKED = 100;

	/**
	 * The associated Application Manager.
	 * Used to manage ControlMessages
	 */
	private ApplicationManager _app;
	/**
	 * The Socket connecting the client to the peer
	 */
	private GTSocket _sck;

	/**
	 * Current Buffer used for transfer
	 */
	private ByteBuffer _currentBuffer;

	/**
	 * The IP, port of the peer
	 */
	private String _ip;
	private int _port;

	/**
	 * State of the connection
	 */
	private int _state;

	private int _closing;

	/**
	 * Boolean set to false when a problem occurs (so terminates the thread)
	 */
	private boolean _noProblem;

	public ControlConnection(ApplicationManager app, GTSocket sck) {
		_app = app;
		_state = CONNECTING;
		_sck = sck;
		_ip = sck.getInetAddress().getHostAddress();
		_port = sck.getPort();
		_noProblem = true;
		logger.info("Creating an incoming connection to " + _ip);
	}

	/**
	 * Thread loop: handles control messages until a problem occurs
	 */
	public void run() {

		logger.debug("ControlConnection started");

		/*
		 * Control connection loop, waiting commands
		 */
		_state = TRANSFERING;
		while (_noProblem) {
			checkMessage();
		}

		// closing the connection
		logger.info("Connection with peer [" + _ip + "] ended");

	}

	/**
	 * Receives one control message and lets the ApplicationManager handle and
	 * reply to it
	 */
	public void checkMessage() {

		try {
			_currentBuffer = _sck.recv();
			_app
					.analyseBuffer(_currentBuffer, "Remote peer [" + _ip
							+ "]", _sck);

		} catch (IOException e) {
			logger.error("Error checking peer message/sending reply ", e);
			_noProblem = false;
		}

	}

	/**
	 * Method called to disconnect from the peer
	 */
	public synchronized void stopThread() {

		_noProblem = false;
		_state = BLOCKED;

		try {
			if (_sck != null && _sck.isConnected())
				_sck.close();
		} // error closing socket
		catch (Exception e) {
			logger.error("Error closing socket with peer [" + _ip + ":"
					+ _port + "] : ", e);
		}
	}

	/*
	 * Getters
	 */
	public int getPort() {
		return _port;
	}

	public GTSocket getSocket() {
		return _sck;
	}

	public int getpState() {
		return _state;
	}

	public String getIp() {
		return _ip;
	}

}
