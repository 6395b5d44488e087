package priraVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import bribeLor.Message;
import bribeLor.PPServer;
import bribeLor.Result;

/**
 * Two servers share a file through drls2:// (an overlay node of stubs/overlay), driven by
 * ExpManager; the seed is shut down and started again, and a new leecher still finds the file.
 */
public class Drls2ShareTest {

	static final String NODE = "drls2://127.0.0.1:9100";
	List<Process> processes = new ArrayList<Process>();

	@After
	public void stop() {
		for (Process p : processes)
			p.destroyForcibly();
	}

	Process keep(Process p) {
		processes.add(p);
		return p;
	}

	@Test
	public void shareThroughOverlayAndFindAfterSeedRestart() throws Exception {
		File nodeDir = TestServers.folder("drls2-node");
		keep(TestServers.startJava(nodeDir, "overlay.Node", "9100"));
		TestServers.waitForPort(9100, processes.get(0));

		File seedDir = TestServers.folder("drls2-seed");
		File leechDir = TestServers.folder("drls2-leech");
		new File(seedDir, "data").mkdirs();
		byte[] content = TestServers.writeRandom(new File(seedDir, "data/file.bin"), 3 * 262144 + 1000, 4);
		String uid = TestServers.uid(content);

		Process seed = keep(TestServers.startServer(seedDir, 48720, 6920, "drls2.localport=48760"));
		keep(TestServers.startServer(leechDir, 48721, 6921, "drls2.localport=48761"));
		share(seedDir, "127.0.0.1:48721", uid);
		assertArrayEquals(content, TestServers.read(new File(leechDir, "data/file.bin")));

		// stop the seed the way a user does; its download manager closes its catalogue entry
		FileWriter cmds = new FileWriter(new File(seedDir, "stop.txt"));
		cmds.write("shutdown 127.0.0.1:48720\nquit\n");
		cmds.close();
		Process shell = TestServers.startJava(seedDir, "priraVel.client.ClientShell", "-f", "stop.txt");
		assertTrue(shell.waitFor(60, TimeUnit.SECONDS));
		File seedLog = new File(seedDir, "ApplicationManager.log");
		for (int i = 0; i < 300 && !new String(TestServers.read(seedLog)).contains("DiskWriteThread stopped"); i++)
			Thread.sleep(100);
		seed.destroy();
		seed.waitFor();
		// the description of the file stays in the catalogue under the uid
		String xml = get(uid);
		assertNotNull("catalogue lost the file description", xml);
		assertTrue(xml, xml.contains("file.bin"));

		seedLog.renameTo(new File(seedDir, "ApplicationManager-1.log"));
		keep(TestServers.startServer(seedDir, 48720, 6920, "drls2.localport=48760"));
		File leech2Dir = TestServers.folder("drls2-leech2");
		keep(TestServers.startServer(leech2Dir, 48722, 6922, "drls2.localport=48762"));
		share(seedDir, "127.0.0.1:48722", uid);
		assertArrayEquals(content, TestServers.read(new File(leech2Dir, "data/file.bin")));
	}

	/** runs ExpManager with the seed on 48720 and the given leecher, to its end */
	void share(File dir, String leecher, String uid) throws Exception {
		Process exp = keep(TestServers.startJava(dir, "priraVel.client.ExpManager", "-s", "127.0.0.1:48720",
				"-l", leecher, "-f", "file.bin", "-i", uid, "-r", NODE));
		assertTrue("ExpManager did not finish", exp.waitFor(180, TimeUnit.SECONDS));
		assertEquals(0, exp.exitValue());
		assertTrue(new String(TestServers.read(new File(dir, "ExpManager.log"))).contains("Upload percent 100%"));
	}

	/** the value under a hex key, asked from the node the way BribeLorClient2 asks */
	String get(String key) throws Exception {
		PPServer ppc = new PPServer(48765, "127.0.0.1", 9100);
		assertEquals(48765, ppc.init());
		ppc.start();
		try {
			Message msg = new Message();
			msg.GET("127.0.0.1", BigInteger.valueOf(48765), null, "127.0.0.1", BigInteger.valueOf(9100), "777",
					new BigInteger(key, 16));
			ppc.sendMessage(msg);
			Result res = ppc.getValue("777", 30);
			assertNotNull("no reply from the node", res);
			return res.getValue();
		} finally {
			ppc.stopThread();
		}
	}
}
