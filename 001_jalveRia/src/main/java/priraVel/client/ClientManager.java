/*
 * Queues commands to servers and prints or logs their replies on a separate thread. Each public
 * command method gets a cached or new connection for the address, builds one ControlMessage and
 * hands it to that connection's queue, then returns at once. The connection's own thread sends the
 * message, reads the reply and calls addResult. addResult feeds the single OutputThread, which
 * prints each result when interactive and logs it either way. stopThread stops every cached
 * connection and then the output thread.
 */
package priraVel.client;

import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Sends {@link ControlMessage}s (list, stats, start, stop, delete, shutdown) to
 * GridTorrent servers over {@link ClientConnection}s and outputs the
 * {@link ControlResult}s through an {@link OutputThread}.
 */
public class ClientManager {

	private static Logger logger = Logger.getLogger(ClientManager.class);
	/**
	 * One connection per server address. It is reused across commands and replaced when its socket
	 * is no longer connected or is closed.
	 */
	private HashMap<InetSocketAddress,ClientConnection> openConnections;
	/**
	 * Single consumer of results from every connection.
	 */
	private OutputThread workerThread;
	/**
	 * When true, results and connection errors also go to stdout; logging happens either way.
	 */
	private boolean interactive; 
	
	public ClientManager(boolean interactive) {
		this.interactive = interactive; 
        openConnections = new HashMap<InetSocketAddress, ClientConnection>();
        // Daemon thread, started in the constructor, so results can arrive as soon as the first
        // command is queued.
        workerThread = new OutputThread();
        workerThread.setDaemon(true);
        workerThread.start();
	}
	
	//gets a client connection existing or creates a new connection and returns its handle
	private ClientConnection getClientConnection(InetSocketAddress ipaddr) throws IOException{
		ClientConnection clientCon;
        // The first use of an address opens a new connection, and its connect starts that
        // connection's sending thread. An IOException, such as a failed handshake, goes to the
        // caller.
        if ( !openConnections.containsKey(ipaddr)){
        	// The three flags turn off authentication, integrity and encryption.
        	clientCon = new ClientConnection(this, false, false, false);
        	if (!clientCon.connect(ipaddr))
        		return null;
            openConnections.put(ipaddr,clientCon);
        }
        else{
        	clientCon = openConnections.get(ipaddr);
        	// A socket that is not connected or is closed is replaced by a fresh connection. The
        	// old entry is overwritten, not stopped, here.
        	if (!clientCon.getSocket().isConnected() || clientCon.getSocket().isClosed()){
        		clientCon = new ClientConnection(this, false, false, false);
        		if (!clientCon.connect(ipaddr))
        			return null;
                openConnections.put(ipaddr,clientCon);
            }
        }
        return clientCon;
	}
	
	/**
	 * Every command method follows the same pattern: if connecting fails, it reports the error and
	 * returns without queueing anything.
	 */
	public void listLFN(InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}

		ControlMessage msg = new ControlMessage();
		msg.list();
		// Returns right away; the send and the reply happen on the connection's thread, and the
		// reply comes back through addResult.
		clientCon.addMessage(msg);
	}
	
	public void statsDownload(String lfn,InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}

		ControlMessage msg = new ControlMessage();
		msg.stats(lfn);
		clientCon.addMessage(msg);
	}
	
	public void startDownload(String lfn, String rlsurl, InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}

		ControlMessage msg = new ControlMessage();
		// Only start carries the rlsurl along with the lfn.
		msg.start(lfn,rlsurl);
		clientCon.addMessage(msg);
	}
	
	public void stopDownload(String lfn,InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}

		ControlMessage msg = new ControlMessage();
		msg.stop(lfn);
		clientCon.addMessage(msg);
	}
	
	public void deletePFN(String lfn, InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}

		ControlMessage msg = new ControlMessage();
		msg.delete(lfn);
		clientCon.addMessage(msg);
	}
	
	public void shutdown(InetSocketAddress ipaddr){
        ClientConnection clientCon;
		try {
			clientCon = getClientConnection(ipaddr);
		} catch (IOException e) {
			String message = "Could not connect to "+ipaddr;
			if (interactive)
				System.out.println(message);
			logger.error(message);
			return;
		}
		ControlMessage msg = new ControlMessage();
		msg.shutdown();
		clientCon.addMessage(msg);
	}
	
	/**
	 * This class outputs the results received from the connections.
	 */
	private class OutputThread extends Thread {

		private boolean bContinue = true;
		/**
		 * FIFO: remove(0) in getMessage always takes the oldest result.
		 */
		private Vector<ControlResult> resultQueue = new Vector();
		
		/**
		 * Creates an output thread.
		 */
		public OutputThread() {
			super();
		}
		
		public void run(){
			logger.debug("ConnectionThread started");			
			while (bContinue){
				try {
					// Blocks until a result arrives or stopIt is called; the stop case throws
					// InterruptedException, which is logged before the loop condition ends the
					// thread.
					ControlResult res = getMessage();
					if (interactive)
		        		System.out.println(res);
			        logger.error(res);
				} catch (InterruptedException e) {
					logger.warn("ConnectionThread caught an interrupt");
	            } catch (Exception e) {
	            	logger.warn(e);
				}
			}
			logger.info("ConnectionThread stopped");
		}
		
		/**
		 * Gets a result from the queue. If no result is available, will wait
		 * for one.
		 * @return ControlResult
		 */
		private synchronized ControlResult getMessage() throws InterruptedException {
			// The while loop checks again after each wake, so spurious wakeups and the stop flag
			// are both handled.
			while ((resultQueue.size() == 0) && (bContinue))
				wait();

			// Stopping discards any results still waiting in the queue.
			if(!bContinue)
				throw (new InterruptedException("stop the thread"));
			
			return resultQueue.remove(0);
		}
		
		/**
		 * Adds a control result to the queue.
		 * 
		 * @param msg
		 *            The control result
		 */
		public synchronized void addResult(ControlResult msg) {
			resultQueue.add(msg);
			// Wakes the one consumer that may be waiting in getMessage.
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
	 * Add a result to the output queue.
	 */	
	public void addResult(ControlResult msg) {
		// Called from the connections' threads; OutputThread's synchronized methods serialize
		// access to the queue.
		workerThread.addResult(msg);
	}

	/**
	 * Stops each cached connection, which also closes its socket, and then the output thread. The
	 * map entries stay in place.
	 */
	public void stopThread() {
        Collection<ClientConnection> connections = openConnections.values();
        
        Iterator<ClientConnection> iter = connections.iterator();
        
        while ( iter.hasNext() ){
            ClientConnection sc = iter.next();
            sc.stopThread();
        }
        workerThread.stopIt();
	}


}
