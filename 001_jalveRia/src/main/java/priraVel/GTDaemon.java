/*
 * Adapts ApplicationManager to the Apache Commons Daemon lifecycle: init builds and configures the
 * manager, start runs its blocking accept loop on a separate thread, and stop shuts the manager
 * down and then waits for that thread. init must run before start and stop, because both use the
 * fields it sets.
 */
package priraVel;

import java.io.IOException;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class GTDaemon implements Daemon, Runnable {

	    private ApplicationManager tm = null;
	    private Thread thread = null;

	    public GTDaemon() 
		{
			System.err.println("GTDaemon: instance " + this.hashCode() + " created");
		}

	    protected void finalize() 
		{
			System.err.println("GTDaemon: instance " + this.hashCode() + " garbage collected");
		}

	    public void init(DaemonContext context) throws Exception 
		{
			System.err.println("GTDaemon: instance " + this.hashCode() + " init");
			thread = new Thread(this);
			tm = new ApplicationManager();
			// A false result aborts daemon startup by throwing, so start is never reached with a
			// half-configured manager.
			if (!tm.init(null))
			{
				throw new Exception("Error in server initialization");
			}
		}

	    public void start() 
		{
			System.err.println("GTDaemon: starting");
			thread.start();
		}

	    public void stop() throws IOException, java.lang.InterruptedException 
		{
			System.err.println("GTDaemon: stopping");
			// shutdown closes the control server socket, which ends the blocking accept loop in
			// run; the join then waits at most 5000 ms for the thread to finish.
			tm.shutdown();
			thread.join(5000);
			System.err.println("GTDaemon: stopped");
		}

	    public void destroy() 
		{
			System.err.println("GTDaemon: instance " + this.hashCode() + " destroy");
		}
	    
	    public void run() 
		{
			System.err.println("GTDaemon: started acceptor loop" );
			// Blocks here until the accept loop stops.
			tm.start();
			System.err.println("GTDaemon: exiting acceptor loop");
	    }

}
