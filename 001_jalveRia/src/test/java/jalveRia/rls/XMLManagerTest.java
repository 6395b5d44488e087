/*
 * Writes GTAttributes to XML with XMLManager and parses them back, checking that an empty file
 * keeps one piece of no bytes and that a size beyond the int range survives. It also checks that
 * serialize2File gives no file name when the folder has no xml subfolder.
 */
package jalveRia.rls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jalveRia.properties.GTParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class XMLManagerTest {

	static final String HASH = "0123456789abcdef0123456789abcdef";

	/** The attributes serialized in dir/xml and read back */
	static GTAttributes roundTrip(File dir, GTAttributes attrs) {
		// The XML string is the only thing passed from the writing manager to the reading one.
		String xml = new XMLManager(null, dir.getPath()).serialize(attrs);
		return new XMLManager(null, dir.getPath()).deserialize(new ByteArrayInputStream(xml.getBytes()));
	}

	static File folder() throws Exception {
		File dir = Files.createTempDirectory("xmlmanager").toFile();
		// The xml subfolder that noXmlFolderGivesNoFileName leaves out.
		new File(dir, "xml").mkdir();
		return dir;
	}

	@Test
	public void anEmptyFileReadsBackAsOnePieceOfNoBytes() throws Exception {
		GTParameters.parse(null); // the shipped piece size
		File dir = folder();
		new File(dir, "empty.bin").createNewFile();
		GTAttributes back = roundTrip(dir, new GTAttributes(dir.getPath(), "empty.bin"));
		assertEquals(0, back.getFilesize());
		assertEquals(1, back.getNbPieces());
		assertEquals(0, back.getLastPiecesize());
	}

	@Test
	public void aFileOver2GiBReadsBackWithItsSize() throws Exception {
		// 262,144 × 11,444 is 2,999,975,936, leaving a last piece of 24,064 bytes, so 11,445
		// pieces in all.
		String[] hashes = new String[11445]; // 3,000,000,000 bytes in 262,144-byte pieces
		// Each piece hash is 40 hex characters, the length of a SHA-1 hex digest.
		Arrays.fill(hashes, HASH + "01234567");
		GTAttributes back = roundTrip(folder(), new GTAttributes("data", "big.bin", 3000000000L, "MD5", HASH, 262144,
				"SHA1", hashes, new ArrayList<String>()));
		// 3,000,000,000 is above Integer.MAX_VALUE, so the size must be read back as a long
		// without being cut.
		assertEquals(3000000000L, back.getFilesize());
		assertEquals(11445, back.getNbPieces());
	}

	@Test
	public void noXmlFolderGivesNoFileName() throws Exception {
		File dir = Files.createTempDirectory("xmlmanager").toFile();
		// Without dir/xml the serialization has nowhere to go and serialize2File gives null.
		assertNull(new XMLManager(null, dir.getPath()).serialize2File(
				new GTAttributes("data", "f.bin", 10, "MD5", HASH, 4096, "SHA1", new String[] { HASH + "01234567" },
						new ArrayList<String>())));
	}
}
