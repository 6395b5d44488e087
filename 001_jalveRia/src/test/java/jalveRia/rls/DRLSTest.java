package jalveRia.rls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalveRia.properties.GTParameters;
import jalveRia.struct.GTURI;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import priraVel.TestServers;

/**
 * DRLS registering a seed and a leecher of one file in the drls:// catalogue (the DHT gateway of
 * stubs/dht, started on 127.0.0.1:8091).
 */
public class DRLSTest {

	static final String URL = "drls://127.0.0.1:8091";

	@BeforeClass
	public static void gateway() throws Exception {
		GTParameters.parse(null);
		dht.HttpGateway.main(new String[] { "8091" });
	}

	private static File folder(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		new File(dir, "xml").mkdir();
		return dir;
	}

	private static String md5(String s) throws Exception {
		return GTAttributes.bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
	}

	@Test
	public void aSeedPublishesTheFileAndLeechersJoinItsReplicaList() throws Exception {
		File seedDir = folder("seed");
		byte[] content = TestServers.writeRandom(new File(seedDir, "movie.bin"), 600000, 3);
		GTAttributes attrs = new GTAttributes(seedDir.getPath(), "movie.bin");
		String uid = attrs.getFilehash();
		BribeLorClient catalogue = new BribeLorClient(URL);

		GTURI.setLocalHostPort("127.0.0.1", 6910);
		DRLS seed = new DRLS();
		assertTrue(seed.initializeSeed(attrs, URL, seedDir.getPath()));
		String seedPfn = "gtp://127.0.0.1:6910/movie.bin";
		assertEquals(seedPfn, seed.getPFN());
		// the XML under the UID, the replica list under md5(UID)
		GTAttributes published = new XMLManager(null, seedDir.getPath())
				.deserialize(new java.io.ByteArrayInputStream(catalogue.get(uid)));
		assertEquals(content.length, published.getFilesize());
		assertArrayEquals(attrs.getPieceshash(), published.getPieceshash());
		assertEquals(Arrays.asList(seedPfn), catalogue.getlist(md5(uid)));

		// the same seed again is accepted and not listed twice
		assertTrue(new DRLS().initializeSeed(attrs, URL, seedDir.getPath()));
		assertEquals(Arrays.asList(seedPfn), catalogue.getlist(md5(uid)));

		// another file claiming the same UID does not match what is published
		GTAttributes other = new GTAttributes(seedDir.getPath(), "movie.bin", content.length + 1, "MD5", uid,
				attrs.getPiecesize(), "SHA1", attrs.getPieceshash(), new ArrayList<String>());
		assertFalse(new DRLS().initializeSeed(other, URL, seedDir.getPath()));

		// a leecher gets the attributes and the seed, and adds itself
		GTURI.setLocalHostPort("127.0.0.1", 6911);
		String leecherPfn = "gtp://127.0.0.1:6911/movie.bin";
		DRLS leecher = new DRLS();
		assertTrue(leecher.initializeLeecher(uid, URL, folder("leech").getPath()));
		assertEquals(leecherPfn, leecher.getPFN());
		assertEquals(content.length, leecher.getGTAttrs().getFilesize());
		assertEquals("movie.bin", leecher.getGTAttrs().getLfn());
		assertArrayEquals(attrs.getPieceshash(), leecher.getGTAttrs().getPieceshash());
		assertTrue(leecher.getGTAttrs().getReplicas().contains(seedPfn));
		assertEquals(Arrays.asList(seedPfn, leecherPfn), catalogue.getlist(md5(uid)));

		// leaving takes the leecher off the list, the seed stays
		leecher.close();
		assertEquals(Arrays.asList(seedPfn), catalogue.getlist(md5(uid)));

		// nothing to leech under an unknown UID
		String unknown = md5("not published");
		assertFalse(new DRLS().initializeLeecher(unknown, URL, folder("none").getPath()));
		assertNull(catalogue.get(unknown));
	}
}
