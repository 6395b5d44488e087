/*
 * Runs real server processes through TestServers and checks that a file crosses between two of
 * them under each GSI mode: authentication, integrity or encryption. share calls seed to start the
 * drls gateway and a seeding server, then starts a second server and has its client leech the
 * file, comparing bytes at the end. Every started process goes into processes so stop can end it
 * after each test. Two further tests skip the processes and drive GTSocket pairs over loopback,
 * joined and handshaken by join, to check how recv fails on bad input.
 */
package jalveRia.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jalveRia.gsi.GridSecurity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import priraVel.TestServers;
import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;
import priraVel.messages.MessageCode;

/**
 * Two servers share a file over the drls:// catalogue with one GSI mode on every socket, driven
 * by a client whose control channel runs the same mode.
 */
public class GsiChannelsTest {

	/**
	 * Same address as the gateway that seed starts on port 8093.
	 */
	static final String RLS = "drls://127.0.0.1:8093";
	/**
	 * seed waits on processes.get(0), which holds only because the gateway is the first process
	 * added in each test.
	 */
	List<Process> processes = new ArrayList<Process>();

	@After
	public void stop() throws Exception {
		// All are destroyed before any is awaited, so one slow exit does not leave the others
		// running.
		for (Process p : processes)
			p.destroy();
		for (Process p : processes)
			p.waitFor();
	}

	@Test
	public void authenticated() throws Exception {
		// share uses port and port + 1 for the two servers and 7000 + port % 100 (+ 1) for their
		// second ports: 48820 gives 48820, 48821, 7020, 7021; hence the tests are spaced three
		// apart.
		share("gsi-auth", 48820, true, false, false);
	}

	@Test
	public void integrityChecked() throws Exception {
		share("gsi-integ", 48823, false, true, false);
	}

	@Test
	public void encrypted() throws Exception {
		share("gsi-enc", 48826, false, false, true);
	}

	/** A leecher whose credential another CA signed gets nothing from the seed */
	@Test
	public void aPeerOfAnotherCaIsRefused() throws Exception {
		File a = TestServers.folder("gsi-refused-A");
		String uid = seed(a, 48829, "gsi.authentication=true");
		File b = TestServers.folder("gsi-refused-B");
		// Credentials under b/other come from a separate script run, so the leecher's certificate
		// is not the one the seed's side uses.
		TestServers.run(b, "sh", TestServers.ROOT + "/stubs/make-credentials.sh", "other");
		TestServers.writeSettings(b, 48830, 7030, "gsi.authentication=true");
		// Copied so the extra -D options go into a list owned here.
		List<String> options = new ArrayList<String>(TestServers.gsiOptions());
		options.add("-DX509_USER_CERT=" + b + "/other/usercert.pem");
		options.add("-DX509_USER_KEY=" + b + "/other/userkey.pem");
		options.add("-DX509_USER_PROXY=" + b + "/other/proxy.pem");
		processes.add(TestServers.startJava(b, options, "priraVel.Transfer", "-i", uid, "-r", RLS));
		// A fixed wait: the test only checks that no transfer finished within it and that the seed
		// logged a GSI error.
		Thread.sleep(10000);
		String log = new String(TestServers.read(new File(a, "ApplicationManager.log")));
		assertTrue(log, log.contains("GSI: error"));
		assertFalse(new String(TestServers.read(new File(b, "Transfer.log"))).contains("F I N I S H E D"));
	}

	/** A header announcing more than the largest message is refused before anything is read */
	@Test
	public void aLengthAboveTheLargestMessageIsRefused() throws Exception {
		GTSocket server = new GTSocketSimple();
		Socket raw = join(new GTSocketSimple(), server);
		// Writes only a 4-byte length one above MAX_MESSAGE and no body.
		new DataOutputStream(raw.getOutputStream()).writeInt(GTSocket.MAX_MESSAGE + 1);
		// Bounds the wait: a recv that blocked for the body would end in a timeout whose message
		// fails the prefix check below.
		server.setSoTimeout(10000);
		try {
			server.recv();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid packet length"));
		}
		raw.close();
		server.close();
	}

	/** A message that does not unwrap ends the receive with an IOException */
	@Test
	public void aMessageThatDoesNotUnwrapIsAnIOError() throws Exception {
		TestServers.gsiOptions();
		assertTrue(GridSecurity.initialize());
		// Both socket kinds need the security setup initialized above before their handshake in
		// join.
		GTSocket[][] kinds = { { new GTSocketVerified(), new GTSocketVerified() },
				{ new GTSocketEncrypted(), new GTSocketEncrypted() } };
		for (GTSocket[] kind : kinds) {
			Socket raw = join(kind[0], kind[1]);
			// Written on the plain socket, so the bytes reach the server without the client's
			// wrapping and cannot unwrap.
			raw.getOutputStream().write(new byte[] { 0, 0, 0, 8, 23, 3, 1, 0, 3, 1, 2, 3 });
			try {
				kind[1].recv();
				fail();
			} catch (IOException e) {
			}
			raw.close();
			kind[1].close();
		}
	}

	/** Connects client to server on a free local port and handshakes; gives the client's plain socket */
	private Socket join(GTSocket client, final GTSocket server) throws Exception {
		// Port 0 picks a free port; backlog 1 suffices for the single connection.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket raw = new Socket();
		assertTrue(client.initialize(raw));
		client.connect(listener.getLocalSocketAddress(), 5000);
		assertTrue(server.initialize(listener.accept()));
		listener.close();
		// Both ends must handshake at once, so the server side runs on its own thread while the
		// client handshakes here; join waits for it before the socket is returned.
		Thread accept = new Thread() {
			public void run() {
				server.handshake(false);
			}
		};
		accept.start();
		assertTrue(client.handshake(true));
		accept.join();
		return raw;
	}

	private void share(String name, int port, boolean auth, boolean integ, boolean enc) throws Exception {
		String mode = "gsi.authentication=" + auth;
		File a = TestServers.folder(name + "-A");
		String uid = seed(a, port, mode, "gsi.integrity=" + integ, "gsi.encryption=" + enc);
		File b = TestServers.folder(name + "-B");
		// The second server gets the same three GSI settings as the seed, so both sides of the
		// transfer run one mode.
		processes.add(TestServers.startServer(b, port + 1, 7000 + port % 100 + 1, mode,
				"gsi.integrity=" + integ, "gsi.encryption=" + enc));
		// The control channel to the second server runs the same mode as the data channels.
		ClientConnection leecher = TestServers.connect(port + 1, auth, integ, enc);
		ControlMessage msg = new ControlMessage();
		msg.start(uid, RLS);
		assertEquals(MessageCode.OK, leecher.sendCommand(msg).getResultCode());
		TestServers.waitForTheEnd(leecher, uid);
		// The leecher's copy must match the seed's file byte for byte.
		assertArrayEquals(TestServers.read(new File(a, "data/sample.bin")), TestServers.read(new File(b, "data/sample.bin")));
	}

	/** Starts the gateway (once) and a server in a that seeds a new file; gives the file's UID */
	private String seed(File a, int port, String... settings) throws Exception {
		File gw = TestServers.folder("gsi-gateway-" + port);
		processes.add(TestServers.startJava(gw, "dht.HttpGateway", "8093"));
		TestServers.waitForPort(8093, processes.get(0));
		processes.add(TestServers.startServer(a, port, 7000 + port % 100, settings));
		// 1024 * 1024 + 77 gives 1,048,653 bytes.
		byte[] content = TestServers.writeRandom(new File(a, "data/sample.bin"), 1024 * 1024 + 77, port);
		// Settings are read by position: authentication, then integrity, then encryption; missing
		// ones count as false, so the refused test's single setting gives true, false, false.
		boolean auth = settings[0].endsWith("true");
		boolean integ = settings.length > 1 && settings[1].endsWith("true");
		boolean enc = settings.length > 2 && settings[2].endsWith("true");
		// Must succeed in this JVM before the client connects in a GSI mode.
		assertTrue(GridSecurity.initialize());
		ClientConnection seed = TestServers.connect(port, auth, integ, enc);
		ControlMessage msg = new ControlMessage();
		msg.start("sample.bin", RLS);
		assertEquals(MessageCode.OK, seed.sendCommand(msg).getResultCode());
		return TestServers.uid(content);
	}
}
