/*
 * Tests the bencoded requests built by Message, the parsing of node replies by Result, the
 * value-list helpers of Util, and PPServer, which reads length-prefixed messages from a socket and
 * returns parsed replies through getValue by handle. parse feeds a reply string to Result as ASCII
 * bytes. The PPServer tests run against loopback sockets and always stop the server in a finally
 * block, because a static timeout and listening ports are shared between tests.
 */
package bribeLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The bencoded requests to the overlay node, the parsing of its replies and the value lists, and
 * PPServer carrying them.
 */
public class BencodeMessagesTest {

	static final String KEY = "90bb737fa77b0adb484881092501fdff"; // above a long
	/**
	 * Bencoded integers are decimal, so the expected request and reply bytes carry the key in this
	 * form while getKey gives it back in hex.
	 */
	static final String KEY_DEC = new BigInteger(KEY, 16).toString();
	/**
	 * BigInteger because the Message methods take ports as BigInteger.
	 */
	static final BigInteger SRC_PORT = BigInteger.valueOf(48760), NODE_PORT = BigInteger.valueOf(9100);
	/**
	 * A result-shaped Get reply with handle 54321 and value <a/>, used by the PPServer tests to
	 * check that getValue delivers it.
	 */
	static final String REPLY = "l3:Getli42el9:127.0.0.2i9100eeel9:127.0.0.1i48760eel5:54321ti255e4:<a/>deee";

	static Result parse(String reply) throws IOException {
		Result res = new Result();
		res.parse(new ByteArrayInputStream(reply.getBytes("US-ASCII")));
		return res;
	}

	@Test
	public void requestsHaveTheLayoutOfTheNode() {
		Message msg = new Message();
		assertTrue(msg.GET("127.0.0.1", SRC_PORT, null, "127.0.0.2", NODE_PORT, "12345", new BigInteger(KEY, 16)));
		// The null third argument becomes n inside the list that also holds the node's address;
		// the key goes out as a decimal integer.
		assertEquals("l3:Getl9:127.0.0.1i48760eelnl9:127.0.0.2i9100eeel5:12345i" + KEY_DEC + "eee",
				new String(msg.toByteArray()));
		// length() must equal the encoded byte count, since PPServer messages are sent after their
		// length.
		assertEquals(msg.toByteArray().length, msg.length());

		// a Put with no value is the read before a Modify: the value is None, not dropped
		assertTrue(msg.PUT("127.0.0.1", SRC_PORT, BigInteger.valueOf(7), "127.0.0.2", NODE_PORT, "12345",
				BigInteger.valueOf(255), null));
		// The missing value is encoded as n at the end instead of being left out.
		assertEquals("l3:Putl9:127.0.0.1i48760eeli7el9:127.0.0.2i9100eeel5:12345i255enee", new String(msg.toByteArray()));
		assertTrue(msg.PUT("127.0.0.1", SRC_PORT, null, "127.0.0.2", NODE_PORT, "1", BigInteger.ONE, "<a/>"));
		assertTrue(new String(msg.toByteArray()).endsWith("l1:1i1e4:<a/>ee"));

		// the same Message rebuilt holds only the new request; rpc comes before key
		assertTrue(msg.UPDATE("127.0.0.1", SRC_PORT, BigInteger.valueOf(7), "127.0.0.2", NODE_PORT, "12345",
				BigInteger.valueOf(99), BigInteger.valueOf(255), "l3:abce"));
		// The value l3:abce is itself bencoded but is carried as a 7-byte string, and the rpc 99
		// comes before the key 255.
		assertEquals("l6:Modifyl9:127.0.0.1i48760eeli7el9:127.0.0.2i9100eeel5:12345i99ei255e7:l3:abceee",
				new String(msg.toByteArray()));
	}

	@Test
	public void repliesAreParsedByTheirShape() throws IOException {
		// Modify-shaped: (handle, rpc, key, value), the answer to a Put with None
		Result res = parse("l6:Modifyli42el9:127.0.0.2i9100eeel9:127.0.0.1i48760eel5:12345i99ei" + KEY_DEC
				+ "e8:l5:abcdeee");
		assertEquals("12345", res.getHandle());
		assertEquals(BigInteger.valueOf(42), res.getID());
		assertEquals(BigInteger.valueOf(99), res.getRPC());
		// The decimal key of the reply comes back as the same hex string as KEY.
		assertEquals(KEY, res.getKey());
		// The value stays a raw string; decoding it is left to Util.bdecodeList.
		assertEquals("l5:abcde", res.getValue());

		// a Modify read of a key with no value yet
		res = parse("l6:Modifyli42el9:127.0.0.2i9100eeel9:127.0.0.1i48760eel1:7i99ei255eneee");
		assertNull(res.getValue());
		// A null value reads as an empty list, so callers need no null check.
		assertEquals(Collections.emptyList(), Util.bdecodeList(res.getValue()));

		// result-shaped: (handle, success, key, value, dict)
		res = parse("l3:Getli42el9:127.0.0.2i9100eeel9:127.0.0.1i48760eel5:54321ti255e4:<a/>d3:ttli5eeee");
		assertEquals("54321", res.getHandle());
		assertTrue(res.getSuccess());
		assertEquals("<a/>", res.getValue());
		// toString lists the entries of the trailing dictionary.
		assertTrue(res.toString(), res.toString().contains("\"ttl\" -> 5"));

		// f gives a false success and n a null value.
		res = parse("l3:Getli42el9:127.0.0.2i9100eeel9:127.0.0.1i48760eel5:54321fi255endeee");
		assertFalse(res.getSuccess());
		assertNull(res.getValue());
	}

	@Test
	public void valueListsRoundTrip() throws IOException {
		List<String> pfns = Arrays.asList("gtp://127.0.0.1:6920/file.bin", "e", "12:ab", "");
		String bencoded = Util.bencodeList(pfns);
		// Each item is length-prefixed, so 12:ab becomes 5:12:ab and the empty string 0:, and
		// items holding bencode characters survive the round trip.
		assertEquals("l29:gtp://127.0.0.1:6920/file.bin1:e5:12:ab0:e", bencoded);
		assertEquals(pfns, Util.bdecodeList(bencoded));
		assertEquals("le", Util.bencodeList(Collections.<String>emptyList()));
		assertEquals(Collections.emptyList(), Util.bdecodeList("le"));

		// no value, or a value that is not a list (a file description), reads as an empty list
		assertEquals(Collections.emptyList(), Util.bdecodeList((String) null));
		assertEquals(Collections.emptyList(), Util.bdecodeList("<?xml version=\"1.0\"?>"));
		try {
			// Only lists of strings are value lists; an integer inside fails instead of being
			// skipped.
			Util.bdecodeList("l1:ai5ee");
			fail("a list holding an integer is not a value list");
		} catch (IOException expected) {
		}
	}

	/** one message to a PPServer the way the node sends it: its length, then its body */
	static void send(int port, String body) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// Four-byte big-endian length, then the body; writeBytes keeps the low byte of each char,
		// which is exact for these ASCII bodies.
		out.writeInt(body.length());
		out.writeBytes(body);
		s.close();
	}

	@Test
	public void aSilentPeerDoesNotHoldUpTheReplies() throws Exception {
		// Static, so lowered here for the silent connection to time out quickly and restored in
		// finally, otherwise later tests would run with it.
		PPServer.PPLATFORM_TIMEOUT = 1;
		PPServer ppc = new PPServer(48790, "127.0.0.1", 9);
		// init returns the port it listens on, and 0 when binding fails.
		int port = ppc.init();
		ppc.start();
		// Opened first and never written to; the reply sent after it must still be read.
		Socket silent = new Socket("127.0.0.1", port);
		try {
			send(port, REPLY);
			assertEquals("<a/>", ppc.getValue("54321", 10).getValue());
		} finally {
			silent.close();
			ppc.stopThread();
			PPServer.PPLATFORM_TIMEOUT = 120;
		}
	}

	@Test
	public void aMessageCutShortDoesNotStopTheReplies() throws Exception {
		PPServer ppc = new PPServer(48790, "127.0.0.1", 9);
		int port = ppc.init();
		ppc.start();
		try {
			// A list that never ends; the next message on a new connection must still be parsed.
			send(port, "l3:Get");
			send(port, REPLY);
			assertEquals("<a/>", ppc.getValue("54321", 10).getValue());
		} finally {
			ppc.stopThread();
		}
	}

	@Test
	public void aServerWhosePortFailedStops() {
		// 70000 is above 65535, the largest TCP port, so the bind fails.
		PPServer ppc = new PPServer(70000, "127.0.0.1", 9);
		assertEquals(0, ppc.init());
		ppc.stopThread();
		try {
			// Once stopped, sendMessage throws IOException instead of accepting the message.
			ppc.sendMessage(new Message());
			fail("a stopped server took a message");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aNodeDownOnceStillGetsTheNextMessage() throws Exception {
		// Takes a free loopback port and closes it, so the first message finds no node listening
		// there.
		ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		int nodePort = node.getLocalPort();
		node.close();
		PPServer ppc = new PPServer(0, "127.0.0.1", nodePort);
		ppc.init();
		ppc.start();
		try {
			Message msg = new Message();
			msg.GET("127.0.0.1", SRC_PORT, null, "127.0.0.1", BigInteger.valueOf(nodePort), "1", BigInteger.ONE);
			ppc.sendMessage(msg);
			// Gives PPServer time to fail on the first message before the node comes up.
			Thread.sleep(500);
			node = new ServerSocket(nodePort, 5, InetAddress.getLoopbackAddress());
			// Makes accept fail after 10 seconds instead of hanging the test if the second message
			// never connects.
			node.setSoTimeout(10000);
			ppc.sendMessage(msg);
			node.accept().close();
		} finally {
			node.close();
			ppc.stopThread();
		}
	}
}
