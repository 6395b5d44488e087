/*
 * Exercises SimpleClient against real server processes, a gateway process and a small HTTP server
 * in the test JVM. That HTTP server hands out the client's configuration: one line with the
 * catalogue URL and one with the storage server address. Other tests check how getPercent answers
 * with no transfer or a lost server, and that the client reconnects after a restart. The last
 * three tests reuse port 48788 and wait for each server to end, so the next test can bind the port
 * again.
 */
package priraVel.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import priraVel.TestServers;

public class SimpleClientTest {

	/**
	 * Polls every 500 ms for up to 60 s and returns the last percentage, which may be below 100 if
	 * time ran out.
	 */
	static int waitFor100(SimpleClient sc, String uid) throws Exception {
		int p = 0;
		for (int i = 0; i < 120 && p < 100; i++) {
			Thread.sleep(500);
			p = sc.getPercent(uid);
		}
		return p;
	}

	/**
	 * With the configuration (catalogue, storage servers) it fetches, the client uploads a file of
	 * the local server to a storage server, stops sharing and deletes it, and downloads it back.
	 */
	@Test
	public void uploadAndDownloadBack() throws Exception {
		File root = TestServers.folder("simpleclient");
		File gw = new File(root, "gateway"), local = new File(root, "local"), storage = new File(root, "storage");
		gw.mkdirs();
		local.mkdirs();
		storage.mkdirs();
		byte[] content = new byte[700000];
		new Random(2).nextBytes(content);
		String uid = TestServers.uid(content);
		HttpServer conf = HttpServer.create(new InetSocketAddress("127.0.0.1", 8097), 0);
		conf.createContext("/conf/", ex -> {
			// The configuration body has the catalogue URL on its first line and one storage
			// server address on its second.
			byte[] b = "drls://127.0.0.1:8096\n127.0.0.1:48785\n".getBytes();
			ex.sendResponseHeaders(200, b.length);
			OutputStream out = ex.getResponseBody();
			out.write(b);
			out.close();
		});
		conf.start();
		Process gateway = TestServers.startJava(gw, "dht.HttpGateway", "8096");
		Process localServer = null, storageServer = null;
		try {
			TestServers.waitForPort(8096, gateway);
			localServer = TestServers.startServer(local, 48784, 6984);
			storageServer = TestServers.startServer(storage, 48785, 6985);
			File file = new File(local, "data/f.bin");
			FileOutputStream out = new FileOutputStream(file);
			out.write(content);
			out.close();

			// The configuration URL is set before the client is built, which uses the two-argument
			// constructor.
			SimpleClient.setConfURL("http://127.0.0.1:8097/conf/");
			SimpleClient sc = new SimpleClient("127.0.0.1", 48784);
			assertTrue(sc.enableGSI(false, false, false));
			// The upload makes the storage server fetch the file, so progress is measured on that
			// transfer.
			assertTrue(sc.uploadFile("f.bin", uid));
			assertEquals(100, waitFor100(sc, uid));
			assertArrayEquals(content, TestServers.read(new File(storage, "data/f.bin")));
			// Pending requests for the UID are cleared before sharing stops and the file is
			// deleted.
			sc.clearPendingRequests(uid);
			assertTrue(sc.stopSharing(uid));
			assertTrue(sc.deleteFile("f.bin"));
			assertFalse(file.exists());
			// The download goes by UID back into the local server's data folder, which now holds
			// no copy.
			assertTrue(sc.downloadFile(uid));
			assertEquals(100, waitFor100(sc, uid));
			assertArrayEquals(content, TestServers.read(file));
		} finally {
			for (Process p : new Process[] { storageServer, localServer, gateway })
				if (p != null)
					p.destroy();
			// The configuration server runs in this JVM and is stopped with no delay.
			conf.stop(0);
		}
	}

	/** Progress of a UID nothing was started for, as after a failed upload */
	@Test
	public void percentOfUnknownUid() throws Exception {
		// This constructor takes the catalogue and the storage servers directly. No server is
		// started on 48788 in this test.
		SimpleClient sc = new SimpleClient("127.0.0.1", 48788, "rls://127.0.0.1:39304", new String[0]);
		assertEquals(-1, sc.getPercent("nosuchuid"));
	}

	/** Progress when no storage server started the download */
	@Test
	public void percentWithNoServerStarted() throws Exception {
		SimpleClient sc = new SimpleClient("127.0.0.1", 48788, "rls://127.0.0.1:39304", new String[0]);
		// With an empty storage list, no server starts the download, so the count is 0.
		assertEquals(0, sc.startRemoteDownload("uid"));
		assertEquals(-1, sc.getPercent("uid"));
	}

	/** After the server restarts, the command that finds the old connection closed goes again over a new one */
	@Test
	public void reconnectAfterServerRestart() throws Exception {
		File dir = TestServers.folder("simpleclient-restart");
		Process server = TestServers.startServer(dir, 48788, 6988);
		try {
			SimpleClient sc = new SimpleClient("127.0.0.1", 48788, "rls://127.0.0.1:39304", new String[0]);
			TestServers.writeRandom(new File(dir, "data/a.bin"), 10, 6);
			// The first delete opens the connection to the first server process.
			assertTrue(sc.deleteFile("a.bin"));
			server.destroy();
			server.waitFor();
			// The restarted server listens on the same port and uses the same folder.
			server = TestServers.startServer(dir, 48788, 6988);
			TestServers.writeRandom(new File(dir, "data/b.bin"), 10, 6);
			// This delete finds the old connection closed and succeeds over a new one.
			assertTrue(sc.deleteFile("b.bin"));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/** Progress once the server of a pending transfer is gone is an error, not a partial sum */
	@Test
	public void percentWhenServerGone() throws Exception {
		File dir = TestServers.folder("simpleclient-gone");
		Process server = TestServers.startServer(dir, 48788, 6988);
		TestServers.writeRandom(new File(dir, "data/c.bin"), 3000, 7);
		SimpleClient sc = new SimpleClient("127.0.0.1", 48788, "rls://127.0.0.1:39304", new String[0]);
		try {
			// The download command is accepted while the server is still running.
			assertTrue(sc.downloadFile("c.bin"));
		} finally {
			server.destroy();
			server.waitFor();
		}
		assertEquals(-1, sc.getPercent("c.bin"));
		// The second call, made after the first one failed, again gives -1 rather than a partial
		// figure.
		assertEquals(-1, sc.getPercent("c.bin"));
	}
}
