package jalveRia.rls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalveRia.struct.GTURI;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class GlobusRLSTest {

	static final String URL = "rls://127.0.0.1:39301";
	static final String HASH = "0123456789abcdef0123456789abcdef";

	@Before
	public void emptyCatalogue() throws Exception {
		File dir = new File("target/it/rls-unit");
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		System.setProperty("rls.dir", dir.getPath());
	}

	static GTAttributes attrs(String lfn, long size) {
		return new GTAttributes("data", lfn, size, "MD5", HASH, 4096, "SHA1", null, null);
	}

	/** A peer at 127.0.0.1:port */
	static GlobusRLS peer(int port) {
		GTURI.setLocalHostPort("127.0.0.1", port);
		return new GlobusRLS();
	}

	@Test
	public void leecherGetsSeedsRecordAndBothAreListed() throws Exception {
		GlobusRLS seed = peer(6944);
		assertTrue(seed.initializeSeed(attrs("f", 10000), URL, "data"));
		GlobusRLS leecher = peer(6945);
		assertTrue(leecher.initializeLeecher("f", URL, "data"));
		GTAttributes got = leecher.getGTAttrs();
		assertEquals(10000, got.getFilesize());
		assertEquals(4096, got.getPiecesize());
		assertEquals(HASH, got.getFilehash());
		assertEquals(HASH, leecher.getUID()); // the handshake's info hash, same on both ends
		assertEquals(HASH, seed.getUID());
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f", "gtp://127.0.0.1:6945/f"), sorted(seed.query()));
		leecher.close();
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f"), seed.query());
	}

	@Test
	public void leecherOfUnknownLfnIsRefused() throws Exception {
		GlobusRLS leecher = peer(6945);
		assertFalse(leecher.initializeLeecher("nosuch", URL, "data"));
		assertNull(leecher.query());
	}

	@Test
	public void seedOfOtherSizeIsRefused() throws Exception {
		GlobusRLS first = peer(6944);
		assertTrue(first.initializeSeed(attrs("f", 10000), URL, "data"));
		GlobusRLS other = peer(6946);
		assertFalse(other.initializeSeed(attrs("f", 10001), URL, "data"));
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f"), first.query());
		GlobusRLS same = peer(6947);
		assertTrue(same.initializeSeed(attrs("f", 10000), URL, "data"));
		assertEquals(2, first.query().size());
	}

	static java.util.List<String> sorted(java.util.List<String> l) {
		java.util.Collections.sort(l);
		return l;
	}
}
