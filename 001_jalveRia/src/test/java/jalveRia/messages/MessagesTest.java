/*
 * Checks how BitField packs booleans into bytes and how Handshake parses from a shared ByteBuffer.
 * For BitField it compares the printed bits from the flags and from the byte form; for Handshake
 * it checks that parsing leaves the caller's buffer bounds unchanged.
 */
package jalveRia.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MessagesTest {

	/**
	 * Ten flags set at 0, 2 and 9 fill two bytes: 10100000 then 01000000, with the six unused
	 * trailing bits printed as zeros.
	 */
	private static final boolean[] FLAGS = { true, false, true, false, false, false, false, false,
			false, true };

	@Test
	public void aBitFieldFromFlagsHoldsTheBytesTheBufferFormReads() {
		ByteBuffer bytes = new BitField(FLAGS).getByteBuffer();
		assertEquals("1010000001000000", new BitField(bytes).toString());
	}

	@Test
	public void aBitFieldFromFlagsPrintsThem() {
		assertEquals("1010000001000000", new BitField(FLAGS).toString());
	}

	/** A handshake read after 3 other bytes leaves the buffer's bounds where they were and keeps its own bytes from the first */
	@Test
	public void aHandshakeParsedAfterOtherDataKeepsTheBufferBounds() throws Exception {
		ByteBuffer sent = new Handshake("2c7ab85a893283e98c931e9511add182", 5).getBuffer();
		ByteBuffer buf = ByteBuffer.allocate(3 + sent.remaining() + 2);
		// flip sets the limit to the end of all written bytes, then position 3 skips the leading
		// padding so the handshake starts at the read position.
		buf.put(new byte[3]).put(sent).put(new byte[2]).flip().position(3);
		Handshake parsed = new Handshake(buf);
		assertTrue(parsed.getHandle() == 5);
		assertEquals(3, buf.position());
		assertEquals(buf.capacity(), buf.limit());
		// ByteBuffer.equals compares remaining bytes, so the parsed buffer must match everything
		// from the handshake's first byte to the limit, the two trailing bytes included.
		assertEquals(buf.slice(), parsed.getBuffer());
	}
}
