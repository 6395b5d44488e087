/*
 * Builds GTAttributes from real files and checks piece counting for an empty file, the file hash
 * when no hash type is given, and hashing of a file larger than an int can index.
 */
package jalveRia.rls;

import static org.junit.Assert.assertEquals;

import jalveRia.properties.GTParameters;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class GTAttributesTest {

	@Test
	public void anEmptyFileIsOnePieceOfNoBytes() throws Exception {
		GTParameters.parse(null); // the shipped piece size
		File dir = Files.createTempDirectory("gtattr").toFile();
		new File(dir, "empty.bin").createNewFile();
		GTAttributes attrs = new GTAttributes(dir.getPath(), "empty.bin");
		// A zero-byte file still counts as one piece, of length 0, with one piece hash.
		assertEquals(1, attrs.getNbPieces());
		assertEquals(0, attrs.getLastPiecesize());
		assertEquals(1, attrs.getPieceshash().length);
	}

	@Test
	public void aNullFileHashTypeHashesWithMd5() throws Exception {
		File dir = Files.createTempDirectory("gtattr").toFile();
		new File(dir, "empty.bin").createNewFile();
		// Both type arguments are null, and the file hash must still equal the fixed digest below.
		GTAttributes attrs = new GTAttributes().createAttributes(dir.getPath(), "empty.bin", null, 4096, null,
				new ArrayList<String>());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", attrs.getFilehash());
	}

	/** A sparse file of 2 GiB and one byte, all zero */
	@Test
	public void aFileOver2GiBIsHashedWhole() throws Exception {
		File f = File.createTempFile("big", ".bin");
		f.deleteOnExit();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// (1L << 31) + 1 is 2,147,483,649 bytes, one past Integer.MAX_VALUE; setLength extends
			// without writing, so the digest must cover every byte of that length.
			raf.setLength((1L << 31) + 1);
		}
		assertEquals("97cdd4bb45c3d5d652c0079901fb4eec", GTAttributes.hashFileContents(f, "MD5"));
		f.delete();
	}
}
