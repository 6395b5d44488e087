package jalveRia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jalveRia.rls.GTAttributes;

import org.junit.Test;

public class RequestTest {

	/** Pieces of 100 bytes, the last one 50: a block may end on the piece's last byte, not past it */
	@Test
	public void aBlockEndingOneBytePastThePieceIsRefused() {
		GTAttributes attr = new GTAttributes("d", "f", 250, null, null, 100, null, null, null);
		assertTrue(new Request(0, 99, 1, false).checkRequest(attr));
		assertFalse(new Request(0, 100, 1, false).checkRequest(attr));
		assertFalse(new Request(2, 40, 11, false).checkRequest(attr));
	}
}
