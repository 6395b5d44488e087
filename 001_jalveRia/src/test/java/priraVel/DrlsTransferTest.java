package priraVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;
import priraVel.messages.MessageCode;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The server's main job: server A seeds a file through the drls:// catalogue, server B leeches it
 * by its UID, both driven over their control ports the way the shell does.
 */
public class DrlsTransferTest {

	/**
	 * There is a single gateway on port 8090, shared by the seed and the leecher.
	 */
	static final String RLS = "drls://127.0.0.1:8090";
	List<Process> processes = new ArrayList<Process>();

	@After
	public void stop() {
		for (Process p : processes)
			p.destroy();
	}

	@Test
	public void aFileCrossesFromTheSeedToTheLeecherByItsUid() throws Exception {
		File gw = TestServers.folder("drls-gateway");
		processes.add(TestServers.startJava(gw, "dht.HttpGateway", "8090"));
		// Passing the gateway process makes the wait fail at once if the gateway dies before its
		// port opens.
		TestServers.waitForPort(8090, processes.get(0));
		File a = TestServers.folder("drls-A");
		File b = TestServers.folder("drls-B");
		processes.add(TestServers.startServer(a, 48700, 6900));
		processes.add(TestServers.startServer(b, 48701, 6901));

		// The size is over 3 MiB and not a whole number of MiB, so the transfer spans several
		// units with a short one at the end.
		byte[] content = TestServers.writeRandom(new File(a, "data/sample.bin"), 3 * 1024 * 1024 + 4321, 11);
		String uid = TestServers.uid(content);

		ClientConnection seed = TestServers.connect(48700, false, false, false);
		ClientConnection leecher = TestServers.connect(48701, false, false, false);
		ControlMessage msg = new ControlMessage();
		// The seed starts by file name. The leecher further down starts by the UID that the
		// catalogue stores for it.
		msg.start("sample.bin", RLS);
		assertEquals(MessageCode.OK, seed.sendCommand(msg).getResultCode());

		// a UID the catalogue does not hold
		msg = new ControlMessage();
		msg.start("0123456789abcdef0123456789abcdef", RLS);
		// A UID missing from the catalogue is refused with ERROR_SIZE_MISMATCH rather than
		// accepted.
		assertEquals(MessageCode.ERROR_SIZE_MISMATCH, leecher.sendCommand(msg).getResultCode());

		msg = new ControlMessage();
		msg.start(uid, RLS);
		assertEquals(MessageCode.OK, leecher.sendCommand(msg).getResultCode());
		TestServers.waitForTheEnd(leecher, uid);
		// waitForTheEnd returns quietly when its 90 s run out, so this assertion is what fails a
		// stalled transfer.
		assertEquals(100, TestServers.percent(leecher, uid));
		assertArrayEquals(content, TestServers.read(new File(b, "data/sample.bin")));

		msg = new ControlMessage();
		msg.list();
		assertTrue(leecher.sendCommand(msg).getResultList().contains("(UID,LFN)=(" + uid + ",sample.bin)"));
		msg = new ControlMessage();
		msg.stats(uid);
		String stats = leecher.sendCommand(msg).toString();
		assertTrue(stats, stats.contains("PERCENT=100"));
		// the figures of the transfer: pieces were received
		assertTrue(stats, stats.matches("(?s).*RECV\\s+\\S*;PIECE=[1-9]\\d*;.*"));

		msg = new ControlMessage();
		msg.stop(uid);
		assertEquals(MessageCode.OK, leecher.sendCommand(msg).getResultCode());
		msg = new ControlMessage();
		msg.list();
		assertTrue(leecher.sendCommand(msg).getResultList().isEmpty());
		// Once the transfer is stopped, the server reports -1 for its UID.
		assertEquals(-1, TestServers.percent(leecher, uid));
		msg = new ControlMessage();
		msg.delete("sample.bin");
		assertEquals(MessageCode.OK, leecher.sendCommand(msg).getResultCode());
		assertFalse(new File(b, "data/sample.bin").exists());
		// The same delete sent a second time finds no file and returns ERROR_DELETE_FILE.
		assertEquals(MessageCode.ERROR_DELETE_FILE, leecher.sendCommand(msg).getResultCode());
		// Deleting on the leecher leaves the seed's own copy in place.
		assertTrue(new File(a, "data/sample.bin").exists());

		// the shell refuses a malformed catalogue URL
		File commands = new File(b, "commands");
		FileWriter w = new FileWriter(commands);
		// drls:/ with a single slash is the malformed URL. The exit line ends the shell, so
		// waitFor returns.
		w.write("start " + uid + " drls:/127.0.0.1:8090 127.0.0.1:48701\nexit\n");
		w.close();
		Process shell = TestServers.startJava(b, "priraVel.client.ClientShell", "-f", commands.getPath());
		shell.waitFor();
		String output = new String(TestServers.read(new File(b, "ClientShell.log")));
		assertTrue(output, output.contains("# parse error"));
	}

	/** The replica list the gateway on 8092 holds for uid, or after an UPDATE with value */
	static String replicas(String uid, String value) throws Exception {
		// The gateway key is 0x plus the MD5 of the UID string's bytes, not of the file's content.
		String key = "0x" + TestServers.uid(uid.getBytes());
		// Without a value this builds a GET. With a value it builds an UPDATE whose value is
		// URL-encoded, because it contains : and /.
		String query = value == null ? "GET?key=" + key : "UPDATE?key=" + key + "&value=" + URLEncoder.encode(value, "UTF-8");
		return new String(new URL("http://127.0.0.1:8092/" + query).openStream().readAllBytes());
	}

	@Test
	public void aRunningSeedPublishesItselfAgain() throws Exception {
		processes.add(TestServers.startJava(TestServers.folder("drls-gateway2"), "dht.HttpGateway", "8092"));
		TestServers.waitForPort(8092, processes.get(0));
		File a = TestServers.folder("drls-C");
		// Both periods are set to 1, so the seed checks the catalogue and exchanges peers often
		// enough for the loop below to observe.
		processes.add(TestServers.startServer(a, 48702, 6902, "period.checkrls=1", "period.peerexchange=1"));
		String uid = TestServers.uid(TestServers.writeRandom(new File(a, "data/sample.bin"), 100000, 12));
		ControlMessage msg = new ControlMessage();
		msg.start("sample.bin", "drls://127.0.0.1:8092");
		assertEquals(MessageCode.OK, TestServers.connect(48702, false, false, false).sendCommand(msg).getResultCode());
		String pfn = "gtp://127.0.0.1:6902/sample.bin";
		assertEquals("l" + pfn.length() + ":" + pfn + "e", replicas(uid, null));

		// the seed's record is lost from the catalogue: its next update puts it back
		replicas(uid, "-" + pfn);
		// Polls for up to 10 s (100 × 100 ms) until the seed's next update makes the list
		// non-empty again.
		for (int i = 0; i < 100 && replicas(uid, null).equals("le"); i++)
			Thread.sleep(100);
		assertEquals("l" + pfn.length() + ":" + pfn + "e", replicas(uid, null));
	}
}
