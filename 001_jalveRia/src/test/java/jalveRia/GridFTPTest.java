package jalveRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalveRia.gsi.GridSecurity;
import jalveRia.rls.GTAttributes;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import priraVel.TestServers;
import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;
import priraVel.messages.MessageCode;
import sydavo.client.DataTransfer;

/** Debian's GridFTP server on 127.0.0.1:2811, with the host credential of the throwaway CA */
public class GridFTPTest {

	/**
	 * The catalogue is the HTTP gateway that the first test starts on port 8094.
	 */
	static final String RLS = "drls://127.0.0.1:8094";
	List<Process> processes = new ArrayList<Process>();

	@BeforeClass
	public static void startGridFtpServer() throws Exception {
		TestServers.gsiOptions();
		// The script gets the folder of the test credentials; the wait has no process to watch,
		// hence null.
		TestServers.run(TestServers.ROOT, "sh", "001_jalveRia/etc/gridftp-server.sh", TestServers.GSI.getPath());
		TestServers.waitForPort(2811, null);
		// The test JVM needs credentials of its own for the GridFTP connections made here.
		assertTrue(GridSecurity.initialize());
	}

	@AfterClass
	public static void stopGridFtpServer() throws Exception {
		// The pid file holds the number as text, trimmed of its line end.
		long pid = Long.parseLong(new String(TestServers.read(new File(TestServers.GSI, "gridftp.pid"))).trim());
		ProcessHandle.of(pid).ifPresent(p -> {
			p.destroy();
			// Waits for the server to exit so it no longer runs when the class ends.
			p.onExit().join();
		});
	}

	@After
	public void stop() throws Exception {
		for (Process p : processes)
			p.destroy();
	}

	/** A leecher whose catalogue lists only a gsiftp:// replica fetches the pieces from it */
	@Test
	public void piecesComeFromTheGridFtpServer() throws Exception {
		File gw = TestServers.folder("gridftp-gateway");
		processes.add(TestServers.startJava(gw, "dht.HttpGateway", "8094"));
		TestServers.waitForPort(8094, processes.get(0));
		File a = TestServers.folder("gridftp-A");
		File b = TestServers.folder("gridftp-B");
		processes.add(TestServers.startServer(a, 48840, 7040));
		processes.add(TestServers.startServer(b, 48841, 7041));
		// 2 MiB + 99 bytes, so the file ends in a partial piece.
		byte[] content = TestServers.writeRandom(new File(a, "data/ftp.bin"), 2 * 1024 * 1024 + 99, 5);
		// Same length and seed 5, so the file the GridFTP server serves holds the same bytes as
		// A's copy, which the final comparison relies on.
		TestServers.writeRandom(new File("/home/globus/ftp.bin"), content.length, 5);
		String uid = TestServers.uid(content);

		// A publishes the file, then stops sharing it: the GridFTP server is the only replica
		ClientConnection seed = TestServers.connect(48840, false, false, false);
		ControlMessage msg = new ControlMessage();
		msg.start("ftp.bin", RLS);
		assertEquals(MessageCode.OK, seed.sendCommand(msg).getResultCode());
		msg = new ControlMessage();
		msg.stop(uid);
		assertEquals(MessageCode.OK, seed.sendCommand(msg).getResultCode());
		// The replica list is stored under the hex MD5 of the UID.
		String list = GTAttributes.bytesToHex(MessageDigest.getInstance("MD5").digest(uid.getBytes()));
		// UPDATE replaces A's entry with the GridFTP URL, so the leecher can only get pieces from
		// the server.
		new URL("http://127.0.0.1:8094/UPDATE?key=0x" + list + "&value=gsiftp://127.0.0.1:2811/ftp.bin")
				.openStream().close();

		ClientConnection leecher = TestServers.connect(48841, false, false, false);
		msg = new ControlMessage();
		msg.start(uid, RLS);
		assertEquals(MessageCode.OK, leecher.sendCommand(msg).getResultCode());
		TestServers.waitForTheEnd(leecher, uid);
		// B's copy equal to the content shows every piece came through the GridFTP connection and
		// passed its hash check.
		assertArrayEquals(content, TestServers.read(new File(b, "data/ftp.bin")));
	}

	/** sydavo's DataTransfer puts a local file on the server and gets it back */
	@Test
	public void dataTransferPutsAndGets() throws Exception {
		File dir = TestServers.folder("datatransfer");
		File local = new File(dir, "clip.bin");
		byte[] content = TestServers.writeRandom(local, 300000, 6);
		// Each DataTransfer opens its own connection to the server on localhost.
		new DataTransfer("localhost").put(local.getPath());
		File back = new File(dir, "back");
		back.mkdir();
		new DataTransfer("localhost").get("clip.bin", back.getPath());
		assertArrayEquals(content, TestServers.read(new File(back, "clip.bin")));
	}
}
