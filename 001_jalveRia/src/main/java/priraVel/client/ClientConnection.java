package priraVel.client;

import jalveRia.network.GTSocket;
import jalveRia.network.GTSocketFactory;

import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Wraps one GTSocket to a server. When built with a manager, it also owns a worker thread that
 * sends queued messages one at a time and hands each reply to the manager.
 */
public class ClientConnection {

	private static Logger logger = Logger.getLogger(ClientConnection.class);
	private ClientManager _manager;
	private GTSocket _sck;
	private String _ip;
	private int _port;
	
    boolean authentication;
    boolean integrity;
    boolean encryption;
    
    private ConnectionThread workerThread;

    /**
     * This form has no worker thread. addMessage does nothing here, and only sendCommand,
     * sendCommandAsync and recvResultAsync reach the server.
     */
    public ClientConnection(boolean authentication, boolean integrity, boolean encryption){
    	this.authentication = authentication;
    	this.integrity = integrity;
    	this.encryption = encryption;
    }
    
	public ClientConnection(ClientManager manager, boolean authentication, boolean integrity, boolean encryption) {
		this(authentication, integrity, encryption);
		_manager = manager;
		workerThread = new ConnectionThread();
		workerThread.setPriority(Thread.MAX_PRIORITY);
		// Daemon, so a pending queue never keeps the JVM alive.
		workerThread.setDaemon(true);
	}
	
	/**
	 * Call at most once per instance. A second call would start the worker thread again, which
	 * throws IllegalThreadStateException.
	 */
	public boolean connect(InetSocketAddress url) throws IOException{
		_ip = url.getAddress().getHostAddress();
		_port = url.getPort();
		
    	logger.info("Creating a connection to "+url.getAddress().getHostAddress()+":"+url.getPort());
    	_sck = GTSocketFactory.getGTSocket(authentication,integrity,encryption);

        _sck.initialize();
        
        _sck.connect(url,30000);
        
        // On a failed handshake the socket is closed and an IOException is thrown, so this method
        // never returns false.
        if (!_sck.handshake(true)){
        	_sck.close();
        	throw new IOException("Handshake failed");
        }
        
        // everything set up - starting my thread to send requests
        if (workerThread != null)
        	workerThread.start();
        
        return true;
	}
	
	public int getPort(){
		return _port;
	}
	
	public GTSocket getSocket(){
		return _sck;
	}
	
	public String getIp(){
		return _ip;
	}
	
	/**
	 * Sends a {@link ControlMessage} and returns the {@link ControlResult}.
	 * When the result is available it returns it
	 * 
	 * @param msg - the command to be sent
	 * @return {@link ControlResult}
	 * @see ControlMessage
	 * @see ControlResult
	 */
	public ControlResult sendCommand(ControlMessage msg){
		// Returns null only when msg is null or the send or receive throws. Errors are logged, not
		// rethrown, and the socket is then closed, so the connection reads as closed.
		ControlResult res = null;
		try{
			if (msg == null)
				logger.error("ConnectionThread caught a null message");
			else{
				// Replies are read from the same socket the worker thread uses. Mixing direct
				// calls with queued messages on one connection can pair a reply with the wrong
				// request.
				_sck.send(msg.getBuffer());
				res = new ControlResult(_ip,_port,_sck.recv());
				if (res != null)
					return res;
				else
					logger.error("ConnectionThread caught a null result");
			}
		} catch (Exception e) {
			logger.warn(e);
			e.printStackTrace();
			stopThread();
		}
		return res;
	}
	
	/**
	 * Sends a {@link ControlMessage} without waiting for the result.
	 * 
	 * @param msg - the command to be sent
	 * @see ControlMessage
	 * @see ControlResult
	 */	
	public void sendCommandAsync(ControlMessage msg){
		// The reply stays on the socket until recvResultAsync reads it, so each call must be
		// matched by one read, in order.
		try{
			if (msg == null)
				logger.error("ConnectionThread caught a null message");
			else{
				_sck.send(msg.getBuffer());
			}
		} catch (Exception e) {
			logger.warn(e);
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns the {@link ControlResult}. This method is blocking. 
	 * 
	 * @return {@link ControlResult}
	 * @see ControlMessage
	 * @see ControlResult
	 */
	public ControlResult recvResultAsync(){
		// Returns null if the read throws, and closes the socket then.
		ControlResult res = null;
		try{
			_sck.setSoTimeout(300000);
			res = new ControlResult(_ip,_port,_sck.recv());
			if (res != null)
				return res;
			else
				logger.error("ConnectionThread caught a null result");
		} catch (Exception e) {
			logger.warn(e);
			e.printStackTrace();
			stopThread();
		}
		return res;
	}
	
	/**
	 * This class sends queued messages and passes the results to the manager.
	 */
	private class ConnectionThread extends Thread {

		private boolean bContinue = true;
		private Vector<ControlMessage> sendQueue = new Vector();
		
		/**
		 * Creates a connection thread.
		 */
		public ConnectionThread() {
			super();
		}
		
		public void run(){
			logger.debug("ConnectionThread started");			
			while (bContinue){
				try {
					ControlMessage msg = getMessage();
					if (msg == null)
						logger.error("ConnectionThread caught a null message");
					else{
						// Send and receive happen in one step, so only one request is outstanding
						// and results reach the manager in queue order.
						_sck.send(msg.getBuffer());
						ControlResult res = new ControlResult(_ip,_port,_sck.recv());
						if (res == null)
							logger.error("ConnectionThread caught a null result");
						else{
							if (_manager == null)
								logger.error("ConnectionThread caught a null manager");
							else{
								_manager.addResult(res);
							}
						}
					}
				} catch (InterruptedException e) {
					logger.warn("ConnectionThread caught an interrupt");
	            } catch (Exception e) {
	            	logger.warn(e);
	            	e.printStackTrace();
	            	// a failed send or receive ends this connection; the manager opens a new one
	            	stopThread();
				}
			}
			logger.debug("ConnectionThread stopped");
		}
		
		/**
		 * Gets a message from the queue. If no message is available, will wait
		 * for a message to send.
		 * @return ControlMessage
		 */
		private synchronized ControlMessage getMessage() throws InterruptedException {
			// The loop re-checks after every wake-up. Once stopped, messages still queued are
			// dropped rather than sent.
			while ((sendQueue.size() == 0) && (bContinue))
				wait();

			// This exception is the stop signal. run catches it, and its loop then ends on the
			// cleared flag.
			if(!bContinue)
				throw (new InterruptedException("stop the thread"));
			
			return sendQueue.remove(0);
		}
		
		/**
		 * Adds a control message to the queue.
		 * 
		 * @param msg
		 *            The control message
		 */
		public synchronized void addMessage(ControlMessage msg) {
			sendQueue.add(msg);
			notify();
		}
		
		/**
		 * Stop the thread
		 */
		public synchronized void stopIt() {
			bContinue = false;
			notify();
		}

	}
	
	/**
	 * Add a message to the queue.
	 */	
	public void addMessage(ControlMessage msg) {
		if (workerThread != null)
			workerThread.addMessage(msg);
	}
	
	/**
	 * The flag is cleared before the socket is closed. A worker blocked in recv then fails, sees
	 * the flag and exits instead of waiting for another message.
	 */
	public void stopThread() {
		if (workerThread != null)
			workerThread.stopIt();
		try {
			if (_sck != null)
				_sck.close();
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
}
