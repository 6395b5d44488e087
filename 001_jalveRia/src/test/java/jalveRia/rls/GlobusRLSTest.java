package jalveRia.rls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalveRia.properties.GTOptions;
import jalveRia.properties.GTParameters;
import jalveRia.struct.GTURI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.globus.replica.rls.RLSAttribute;
import org.globus.replica.rls.RLSClient;
import org.junit.Before;
import org.junit.Test;

public class GlobusRLSTest {

	static final String URL = "rls://127.0.0.1:39301";
	static final String HASH = "0123456789abcdef0123456789abcdef";

	@Before
	public void emptyCatalogue() throws Exception {
		File dir = new File("target/it/rls-unit");
		// The removal runs as an external process and is awaited before the property is set.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		System.setProperty("rls.dir", dir.getPath());
	}

	static GTAttributes attrs(String lfn, long size) {
		// Every record shares HASH as its MD5 file hash and 4096 as piece size; piece hashes and
		// replicas are null.
		return new GTAttributes("data", lfn, size, "MD5", HASH, 4096, "SHA1", null, null);
	}

	/** A peer at 127.0.0.1:port */
	static GlobusRLS peer(int port) {
		// The host and port are static state, so each peer must be made and initialized before the
		// next call changes them.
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
		// The catalogue's order is not fixed, so the list is sorted before comparing.
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f", "gtp://127.0.0.1:6945/f"), sorted(seed.query()));
		leecher.close();
		// Closing the leecher removes only its own PFN.
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f"), seed.query());
	}

	@Test
	public void leecherOfUnknownLfnIsRefused() throws Exception {
		GlobusRLS leecher = peer(6945);
		assertFalse(leecher.initializeLeecher("nosuch", URL, "data"));
		// A refused leecher has nothing to query and gives null.
		assertNull(leecher.query());
	}

	@Test
	public void seedOfOtherSizeIsRefused() throws Exception {
		GlobusRLS first = peer(6944);
		assertTrue(first.initializeSeed(attrs("f", 10000), URL, "data"));
		GlobusRLS other = peer(6946);
		// Size 10001 against the registered 10000 is refused and adds no PFN; a third peer with
		// the matching size is then listed beside the first.
		assertFalse(other.initializeSeed(attrs("f", 10001), URL, "data"));
		assertEquals(Arrays.asList("gtp://127.0.0.1:6944/f"), first.query());
		GlobusRLS same = peer(6947);
		assertTrue(same.initializeSeed(attrs("f", 10000), URL, "data"));
		assertEquals(2, first.query().size());
	}

	@Test
	public void seedOfAnLfnWithoutHashYetIsRefused() throws Exception {
		RLSClient.LRC lrc = new RLSClient(URL).getLRC();
		// The record is created directly through RLSClient with a size attribute but no hash, a
		// state GlobusRLS must refuse to seed into.
		lrc.create("f", "gtp://127.0.0.1:6944/f");
		lrc.attributeCreate("size", 0, 1);
		lrc.attributeAdd("f", new RLSAttribute("size", 0, 10000));
		assertFalse(peer(6946).initializeSeed(attrs("f", 10000), URL, "data"));
	}

	@Test
	public void leecherOfAnEmptyFileGetsOnePieceOfNoBytes() throws Exception {
		// A size of 0 must still read back as one piece of no bytes.
		assertTrue(peer(6944).initializeSeed(attrs("e", 0), URL, "data"));
		GlobusRLS leecher = peer(6945);
		assertTrue(leecher.initializeLeecher("e", URL, "data"));
		assertEquals(1, leecher.getGTAttrs().getNbPieces());
		assertEquals(0, leecher.getGTAttrs().getLastPiecesize());
	}

	/** RLSCommunicator, with a period of 1 s, keeps querying the catalogue */
	@Test
	public void communicatorQueriesAgainAndAgain() throws Exception {
		final AtomicInteger queries = new AtomicInteger();
		GTURI.setLocalHostPort("127.0.0.1", 6944);
		// Counts every query call while delegating to the real one.
		GlobusRLS seed = new GlobusRLS() {
			public ArrayList<String> query() throws IOException {
				queries.incrementAndGet();
				return super.query();
			}
		};
		assertTrue(seed.initializeSeed(attrs("f", 10000), URL, "data"));
		GTOptions options = new GTOptions();
		// The 1-second period is parsed only around the constructor; parse(null) right after
		// resets the parameters for later tests.
		options.put("period.checkrls", "1");
		GTParameters.parse(options);
		final RLSCommunicator communicator = new RLSCommunicator(null);
		GTParameters.parse(null);
		communicator.addRLS(seed);
		Thread t = new Thread() {
			public void run() {
				communicator.run();
			}
		};
		// Daemon, so a communicator that fails to stop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		// Polls every 100 ms at most 100 times, about 10 s, leaving as soon as two queries are
		// seen.
		for (int i = 0; i < 100 && queries.get() < 2; i++)
			Thread.sleep(100);
		communicator.stopThread();
		assertTrue(queries.get() >= 2);
	}

	static java.util.List<String> sorted(java.util.List<String> l) {
		// Sorts the given list in place and returns it.
		java.util.Collections.sort(l);
		return l;
	}
}
