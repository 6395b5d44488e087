/*
 * Starts one server, then runs ExpManager with -c against two addresses, one of which has no
 * server behind it. The test reads ExpManager's log to check that the live server is counted as
 * alive and the other is reported as unreachable.
 */
package priraVel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import priraVel.TestServers;

public class ExpManagerTest {

	/** -c sends list to every server: the running one is alive, the other one is reported */
	@Test
	public void checkServers() throws Exception {
		File dir = TestServers.folder("expmanager");
		Process server = TestServers.startServer(dir, 48786, 6986);
		try {
			Process check = TestServers.startJava(dir, "priraVel.client.ExpManager", "-c", "-s",
					"127.0.0.1:48786,127.0.0.1:48787");
			assertTrue(check.waitFor(60, TimeUnit.SECONDS));
			String out = new String(TestServers.read(new File(dir, "ExpManager.log")));
			assertEquals(out, 0, check.exitValue());
			assertTrue(out, out.contains("Seeds alive percent 100%"));
			assertTrue(out, out.contains("There are no leechers left to check"));
			// The unreachable address is listed after the count, one per line, with a leading ->
			// and /.
			assertTrue(out, out.contains("Could not connect to 1 servers :\n-> /127.0.0.1:48787"));
		} finally {
			server.destroy();
		}
	}
}
