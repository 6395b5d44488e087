/*
 * Tests the catalogue clients against stub servers started in this JVM. gateway gives a drls URL
 * of an HTTP server that answers every request with one status and body, so error statuses must
 * surface as HttpException from BribeLorClient and kademliaClient. node runs a raw socket server
 * that reads a length-prefixed request, closes it, and sends its reply on a new connection to the
 * port named inside the request. BribeLorClient2.update is checked against both a node that
 * accepts writes and one that refuses them.
 */
package jalveRia.rls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kademlia.client.kademliaClient;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The catalogue clients against servers made here: an HTTP gateway that answers every request
 * alike (BribeLorClient, kademliaClient) and an overlay node holding the list [a]
 * (BribeLorClient2).
 */
public class BribeLorClientTest {

	/**
	 * The stub servers ignore the key, so any value of this form works.
	 */
	static final String KEY = "90bb737fa77b0adb484881092501fdff";

	/** a gateway answering every request with this status and body */
	static String gateway(final int status, final String body) throws IOException {
		// Port 0 picks a free port; the returned URL carries the one chosen.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// The length is given in chars, which matches the bytes sent only for single-byte
			// text, as every body here is.
			ex.sendResponseHeaders(status, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
		return "drls://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Passes only when the call throws HttpException; a normal return fails, and other exceptions
	 * propagate and fail the test.
	 */
	static void refused(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("an error status was taken for success");
		} catch (HttpException expected) {
		}
	}

	@Test
	public void eachClientKeepsItsOwnServer() throws Exception {
		BribeLorClient client = new BribeLorClient(gateway(200, "<a/>"));
		// A second client on a 503 gateway must not change where the first client sends its
		// requests.
		new BribeLorClient(gateway(503, "busy"));
		assertEquals("<a/>", new String(client.get(KEY)));
	}

	@Test
	public void anErrorPageIsNoValue() throws Exception {
		final BribeLorClient client = new BribeLorClient(gateway(503, "busy"));
		refused(() -> client.get(KEY));
		refused(() -> client.getlist(KEY));
	}

	@Test
	public void anErrorPageIsNoKademliaValue() throws Exception {
		final kademliaClient client = new kademliaClient(gateway(503, "busy"));
		refused(() -> client.get(KEY));
	}

	@Test
	public void aRejectedWriteFails() throws Exception {
		final kademliaClient kad = new kademliaClient(gateway(400, "Missing key or value"));
		refused(() -> { kad.put(KEY, "<a/>"); return null; });
		final BribeLorClient client = new BribeLorClient(gateway(400, "Missing key or value"));
		final File xml = File.createTempFile("record", ".xml");
		refused(() -> { client.put(KEY, xml.getPath()); return null; });
		refused(() -> { client.update(KEY, "+a"); return null; });
	}

	/**
	 * Group 1 is the first word after a length prefix, group 2 the integer following a dotted
	 * address, used as the reply port, and group 3 the digit token after the closing "eee", echoed
	 * back in the reply.
	 */
	static final Pattern REQUEST = Pattern.compile("^l\\d+:(\\w+)l\\d+:[\\d.]+i(\\d+)e.*?eeel\\d+:(\\d+)", Pattern.DOTALL);

	/** an overlay node whose key holds the list [a]; it answers each write with this success */
	static int node(final boolean writes) throws IOException {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					// A 4-byte big-endian length, then exactly that many bytes of body.
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					// The request connection is closed before replying; the answer goes on a fresh
					// connection to the port taken from group 2.
					s.close();
					Matcher m = REQUEST.matcher(new String(body));
					m.find();
					// When the request word is "Put" the reply is a Modify carrying the list [a];
					// otherwise it is a Result whose flag is t or f by writes.
					boolean read = m.group(1).equals("Put");
					String reply = (read ? "l6:Modify" : "l6:Result") + "li1el9:127.0.0.1i1eeel9:127.0.0.1i"
							+ m.group(2) + "eel" + m.group(3).length() + ":" + m.group(3)
							+ (read ? "i99ei1e5:l1:ae" : (writes ? "t" : "f") + "i1e0:de") + "ee";
					Socket r = new Socket("127.0.0.1", Integer.parseInt(m.group(2)));
					DataOutputStream out = new DataOutputStream(r.getOutputStream());
					out.writeInt(reply.length());
					out.writeBytes(reply);
					r.close();
				}
			} catch (IOException e) {
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	public void anUpdateReturnsThePreviousList() throws Exception {
		BribeLorClient2 client = new BribeLorClient2("127.0.0.1", node(true), "127.0.0.1");
		// update gives the list held before the change, [a], not one with b added.
		assertEquals(Arrays.asList("a"), client.update(KEY, "+b"));
	}

	@Test
	public void aRefusedUpdateReturnsNull() throws Exception {
		BribeLorClient2 client = new BribeLorClient2("127.0.0.1", node(false), "127.0.0.1");
		// A node answering f makes update give null.
		assertNull(client.update(KEY, "+b"));
	}
}
