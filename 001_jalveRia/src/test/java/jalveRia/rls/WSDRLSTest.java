package jalveRia.rls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jalveRia.properties.GTParameters;
import jalveRia.struct.GTURI;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import priraVel.TestServers;
import sydavo.DhtGateway;
import sydavo.client.DataClient;

/**
 * WSDRLS over sydavo's DataService (the https:// catalogue): the XML of a file is kept under its
 * UID; what getData gives for the UID counts as found only when longer than 5 bytes ("None").
 */
public class WSDRLSTest {

	static final String URL = "https://127.0.0.1:8443";

	@BeforeClass
	public static void gateway() throws Exception {
		GTParameters.parse(null);
		DhtGateway.start();
	}

	private static File folder(String name) throws Exception {
		File dir = Files.createTempDirectory(name).toFile();
		new File(dir, "xml").mkdir();
		return dir;
	}

	private static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l);
		Collections.sort(s);
		return s;
	}

	@Test
	public void aFileIsFoundOnlyOnceItsXmlIsStoredUnderItsUid() throws Exception {
		File seedDir = folder("wsdrls-seed");
		byte[] content = TestServers.writeRandom(new File(seedDir, "clip.bin"), 500000, 5);
		GTAttributes attrs = new GTAttributes(seedDir.getPath(), "clip.bin");
		String uid = attrs.getFilehash();

		// nothing under the UID ("None"), then 5 bytes: not found
		GTURI.setLocalHostPort("127.0.0.1", 7011);
		assertFalse(new WSDRLS().initializeLeecher(uid, URL, folder("wsdrls-leech").getPath()));
		new DataClient(URL + "/wsrf/services/DataService", false).saveData("12345", uid);
		assertFalse(new WSDRLS().initializeLeecher(uid, URL, folder("wsdrls-leech").getPath()));

		GTURI.setLocalHostPort("127.0.0.1", 7010);
		WSDRLS seed = new WSDRLS();
		assertTrue(seed.initializeSeed(attrs, URL, seedDir.getPath()));
		String seedPfn = "gtp://127.0.0.1:7010/clip.bin";
		assertEquals(Arrays.asList(seedPfn), seed.query());
		// the same seed again is found and not listed twice
		assertTrue(new WSDRLS().initializeSeed(attrs, URL, seedDir.getPath()));
		assertEquals(Arrays.asList(seedPfn), seed.query());
		// another file claiming the same UID does not match what is stored
		GTAttributes other = new GTAttributes(seedDir.getPath(), "clip.bin", content.length + 1, "MD5", uid,
				attrs.getPiecesize(), "SHA1", attrs.getPieceshash(), new ArrayList<String>());
		assertFalse(new WSDRLS().initializeSeed(other, URL, seedDir.getPath()));

		// a leecher finds the file and the seed, and adds itself; leaving takes it off
		GTURI.setLocalHostPort("127.0.0.1", 7011);
		WSDRLS leecher = new WSDRLS();
		assertTrue(leecher.initializeLeecher(uid, URL, folder("wsdrls-leech").getPath()));
		assertEquals(content.length, leecher.getGTAttrs().getFilesize());
		assertEquals(Arrays.asList(seedPfn, "gtp://127.0.0.1:7011/clip.bin"), sorted(seed.query()));
		leecher.close();
		assertEquals(Arrays.asList(seedPfn), seed.query());
	}

	@Test
	public void aCatalogueThatCannotBeReachedIsAFailure() throws Exception {
		assertFalse(new WSDRLS().initializeLeecher("0123456789abcdef0123456789abcdef", "https://127.0.0.1:84x3",
				folder("wsdrls-leech").getPath()));
	}
}
