package jalveRia.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.globus.ftp.Buffer;
import org.junit.Test;

public class FTPBufferTest {

	/** Only the bytes that arrived in each GridFTP buffer are kept, one after the other */
	@Test
	public void keepsOnlyTheBytesThatArrived() throws Exception {
		FTPBuffer fb = new FTPBuffer(8);
		fb.write(new Buffer(new byte[] { 1, 2, 3, 9, 9, 9, 9, 9 }, 3));
		fb.write(new Buffer(new byte[] { 4, 5, 9, 9 }, 2));
		assertEquals(5, fb.getBuffer().position());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(fb.getBuffer().array(), 5));
	}
}
