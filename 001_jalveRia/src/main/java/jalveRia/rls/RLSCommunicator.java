package jalveRia.rls;

import jalveRia.properties.GTParameters;

import priraVel.ApplicationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * Provides a mechanisms for updating the RLSs (storing torrents) 
 * 
 */
public class RLSCommunicator {

	/**
	 * Holds GTRLSClient instances keyed by UID. run() revisits all of them at randomized intervals
	 * until stopThread() is called or the waiting thread is interrupted.
	 */
	private Logger logger = Logger.getLogger(RLSCommunicator.class);

	/** period on which to check the RLSs for changes in seconds */
	public final int RLS_CHECK_PERIOD;

	/** indicates if thread is currently running and working */
	boolean _noProblem = false;

	ApplicationManager _app;

	HashMap<String, GTRLSClient> activeRLSlist = null;


	/**
	 * Constructor
	 * 
	 * @param app
	 */
	public RLSCommunicator(ApplicationManager app) {
		super();
		_app = app;
		RLS_CHECK_PERIOD = GTParameters.getInt("period.checkrls");
		activeRLSlist = new HashMap<String, GTRLSClient>();
		_noProblem = false;
	}


	/**
	 * Start the Update and Query processs.
	 */
	public void run() {

		logger.debug("Thread RLSCommunicator started");
		this.setActive(true);

		long timeCurrent = System.currentTimeMillis() / 1000;
		// period.checkrls is in seconds. Each pass is scheduled a random 0 to 2×period seconds
		// ahead, one period on average; e.g. a period of 60 gives 0 to 119 seconds.
		long nextUpdate = timeCurrent + (long)(Math.random() * RLS_CHECK_PERIOD * 2);

		while (this.isActive()) {

			try {
				timeCurrent = System.currentTimeMillis() / 1000;
				
				//update timeout one full pass is being made on the list.
				if (timeCurrent > nextUpdate) {

					//check lists for changes
					synchronized (activeRLSlist) {
						
						for (GTRLSClient rlsinstance : activeRLSlist.values() ) {
							// Each client gets its own daemon thread, so the lock on activeRLSlist
							// is held only while threads are started, not during the network
							// calls.
							this.rlsUpdate(rlsinstance); //executes in a parallel thread.
						}
	
					}

					nextUpdate = timeCurrent + (long)(Math.random() * RLS_CHECK_PERIOD * 2);
				}

				synchronized (this) {
					// The wait ends early when stopThread() calls notify() on this object, so the
					// loop sees the cleared flag without waiting out the interval. It lasts into the
					// second after nextUpdate, the first that passes the test above, and never 0.
					wait((nextUpdate - timeCurrent + 1) * 1000);
				}
			} catch (InterruptedException ie) {
				logger.debug("Thread RLSCommunicator caught an interrupt");
				this.setActive(false);
			}
		} //while

		logger.debug("Thread RLSCommunicator stoped");
	}// run


	/**
	 * Indicates the status of this threads.
	 * 
	 * @return True if no problem, false otherwise
	 */
	public synchronized boolean isActive() {
		return _noProblem;
	}

	/**
	 * Sets the working flag of this thread.
	 * 
	 * @param value
	 *            true while the thread should keep running
	 */
	public synchronized void setActive(boolean value) {
		_noProblem = value;
	}


	/**
	 * Stops the Thread.
	 */
	public void stopThread() {
		logger.debug("Caught a stop Thread action");
		this.setActive(false);
		synchronized (this) {
			this.notify();
		}
	}


	//=====================Interface methods=========================


	/**
	 * This method removes a GTRLSClient from the set of persistent hosted torrents.
	 * @param rlsinstance
	 * @return true if the remove operation succeeded (i.e. if the rls was hosting the torrent) or false otherwise.
	 * @throws IOException
	 */
	public boolean removeRLS(GTRLSClient rlsinstance) throws IOException {

		logger.trace("removing rls instance for UID ["	+ rlsinstance.getUID() + "]");

		GTRLSClient result = null;

		synchronized(activeRLSlist) {
			// Removal goes by UID, so any instance with the same UID removes the stored entry.
			result = activeRLSlist.remove(rlsinstance.getUID());
		}

		if (result != null) {
			return true;
		}
		return false;
	}


	/**
	 * This method adds a RLS to the list of persistent repositories,
	 * @param rlsinstance
	 * @return true if an existing instance for the same UID was replaced, false otherwise.
	 * @throws IOException 
	 */
	public boolean addRLS(GTRLSClient rlsinstance) throws IOException {

		logger.trace("adding rls instance for UID ["	+ rlsinstance.getUID() + "]");

		GTRLSClient result = null;

		synchronized(activeRLSlist) {
			// A later instance with the same UID replaces the earlier one, which is then no longer
			// visited by run().
			result = activeRLSlist.put(rlsinstance.getUID(), rlsinstance);
		}

		if (result != null) {	
			logger.warn("Replaced existing RLS instance for UID [" + rlsinstance.getUID() + "]");
		}

		if (result != null) {
			return true;
		}

		return false; 
	}


	/**
	 * This method queries and updates the RLS storing servers with the torrent search data. 
	 * Queries return a list of local or remote PFNs.
	 * @param gtrls
	 */
	private void rlsUpdate(final GTRLSClient gtrls) {

		// Any exception inside this thread, from registerUID, query or update, is only logged.
		// Other clients' threads are not affected.
		Thread t = new Thread() {
			public void run() {
				logger.debug("rls update start");
				try {

					if (gtrls instanceof DRLS2) {
						((DRLS2) gtrls).registerUID();
					} else if (gtrls instanceof DRLS) {
						logger.error("FIX GTRLSClient interface for DRLS implementation!");
					} else if (gtrls instanceof WSDRLS) {
						logger.error("FIX GTRLSClient interface for WSDRLS implementation!");
					} else if (gtrls instanceof GlobusRLS) {
						logger.error("FIX GTRLSClient interface for GlobusRLS implementation!");
					}

					//return the PFNs for the given set of keywords.
					List<String> pfns1 = gtrls.query();

					List<String> pfns2 = gtrls.update();

					HashSet<String> pfnset = new HashSet<String>();

					for(String pfn : pfns1) {
						// getPFN() is used as a regular expression, so characters such as '.' in
						// it match any character.
						if( ! pfn.matches(gtrls.getPFN()) ) {
							pfnset.add(pfn);
						}
					}

					for(String pfn : pfns2) {
						if( ! pfn.matches(gtrls.getPFN()) ) {
							pfnset.add(pfn);
						}
					}
				} catch (Exception e) {
					logger.warn("No PFNs returned from the RLS");
				}

				logger.debug("rls update stop");

			}
		};

		// Daemon, so a pending update does not keep the JVM running at exit.
		t.setDaemon(true);
		t.start();
	}


}//eof class RLSCommunicator
