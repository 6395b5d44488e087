package priraVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import sydavo.DhtGateway;

/**
 * Two servers share a file through the https:// catalogue (WSDRLS over sydavo's DataService, whose
 * storage is the DHT gateway at dht-node.example:8082, mapped to 127.0.0.1 by the servers'
 * jdk.net.hosts.file), driven by ExpManager.
 */
public class HttpsShareTest {

	List<Process> processes = new ArrayList<Process>();

	@After
	public void stop() {
		for (Process p : processes)
			p.destroy();
	}

	/**
	 * Does the same work as TestServers.startServer, but also adds the hosts file option and
	 * records the process for cleanup.
	 */
	private Process server(File dir, int controlPort, int dataPort) throws Exception {
		TestServers.writeSettings(dir, controlPort, dataPort);
		List<String> options = new ArrayList<String>(TestServers.gsiOptions());
		options.add("-Djdk.net.hosts.file=" + new File(TestServers.ROOT, "002_sydavo/etc/hosts"));
		Process p = TestServers.startJava(dir, options, "priraVel.ApplicationManager");
		processes.add(p);
		TestServers.waitForPort(controlPort, p);
		return p;
	}

	@Test
	public void expManagerSharesAFileBetweenTwoServersThroughHttps() throws Exception {
		// The gateway is started inside this JVM, not as a process, so stop() does not end it.
		DhtGateway.start();
		File a = TestServers.folder("https-seed");
		File b = TestServers.folder("https-leech");
		server(a, 48802, 7002);
		server(b, 48803, 7003);
		byte[] content = TestServers.writeRandom(new File(a, "data/shared.bin"), 2 * 1024 * 1024 + 777, 17);
		String uid = TestServers.uid(content);

		// The empty options list starts ExpManager without the credential settings or the hosts
		// file that the servers get.
		Process exp = TestServers.startJava(a, Collections.<String>emptyList(), "priraVel.client.ExpManager", "-f",
				"shared.bin", "-i", uid, "-r", "https://127.0.0.1:8443", "-s", "127.0.0.1:48802", "-l", "127.0.0.1:48803");
		processes.add(exp);
		assertTrue(exp.waitFor(150, TimeUnit.SECONDS));
		String log = new String(TestServers.read(new File(a, "ExpManager.log")));
		// The log is the assertion message, so a non-zero exit status shows what ExpManager
		// reported.
		assertEquals(log, 0, exp.exitValue());
		assertTrue(log, log.contains("Upload percent 100%"));
		assertArrayEquals(content, TestServers.read(new File(b, "data/shared.bin")));
	}
}
