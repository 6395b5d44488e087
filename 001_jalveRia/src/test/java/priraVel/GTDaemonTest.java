/*
 * Starts the control server as a daemon under jsvc in its own folder, sends it one list command,
 * then stops it through jsvc. Afterwards it checks three signs that the stop was complete: the pid
 * file is gone, the log holds the stop message, and the control port refuses connections.
 */
package priraVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;

public class GTDaemonTest {

	/** Debian's jsvc starts the daemon, which answers list on its control port, and stops it */
	@Test
	public void startListStopUnderJsvc() throws Exception {
		File dir = TestServers.folder("daemon");
		// jsvc only launches the class, so the settings file with the ports has to exist before it
		// starts.
		TestServers.writeSettings(dir, 48783, 6983);
		String pidfile = new File(dir, "jsvc.pid").getPath();
		List<String> cmd = new ArrayList<String>();
		cmd.add("/usr/bin/jsvc");
		cmd.add("-java-home");
		cmd.add(System.getProperty("java.home"));
		cmd.add("-cwd");
		cmd.add(dir.getPath());
		cmd.add("-pidfile");
		cmd.add(pidfile);
		cmd.add("-outfile");
		cmd.add(new File(dir, "GTDaemon.log").getPath());
		cmd.add("-errfile");
		// &1 sends standard error to the same file as standard output.
		cmd.add("&1");
		// The credential options go to jsvc as JVM options, placed ahead of the class path and the
		// daemon class.
		cmd.addAll(TestServers.gsiOptions());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("priraVel.GTDaemon");
		System.out.print(TestServers.run(dir, cmd.toArray(new String[0])));
		try {
			// No Process is passed, because jsvc detaches the daemon and leaves nothing here whose
			// end could be checked.
			TestServers.waitForPort(48783, null);
			ClientConnection conn = new ClientConnection(false, false, false);
			conn.connect(new InetSocketAddress("127.0.0.1", 48783));
			ControlMessage list = new ControlMessage();
			list.list();
			ControlResult res = conn.sendCommand(list);
			assertNotNull(res);
			// A fresh daemon answers list with result command 0 and an empty list.
			assertEquals(0, res.getResultCmd());
			assertTrue(res.getResultList().isEmpty());
			conn.stopThread();
		} finally {
			// The stop runs in finally, so the daemon is stopped even when an assertion above
			// fails.
			System.out.print(TestServers.run(dir, "/usr/bin/jsvc", "-stop", "-pidfile", pidfile, "priraVel.GTDaemon"));
		}
		assertFalse(new File(pidfile).exists());
		String log = new String(TestServers.read(new File(dir, "GTDaemon.log")));
		assertTrue(log, log.contains("GTDaemon: stopped"));
		// A successful connection means the port outlived the stop.
		try {
			new Socket("127.0.0.1", 48783).close();
			throw new AssertionError("control port still open");
		} catch (IOException e) {
			// closed, as it should be
		}
	}
}
