/*
 * Runs a seed server and a leecher server, each in its own folder, and drives both through
 * ClientShell processes that receive their commands on standard input. The test then polls the
 * leecher's data folder until its copy matches the seed's file, and destroys both servers in
 * finally.
 */
package priraVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RlsShareTest {

	/**
	 * Feeds the commands on standard input and closes it. It then waits up to 60 s for the shell
	 * to end and returns the shell's log.
	 */
	static String shell(File dir, String commands) throws Exception {
		Process shell = TestServers.startJava(dir, "priraVel.client.ClientShell");
		OutputStream in = shell.getOutputStream();
		in.write(commands.getBytes());
		in.close();
		assertTrue(shell.waitFor(60, TimeUnit.SECONDS));
		return new String(TestServers.read(new File(dir, "ClientShell.log")));
	}

	/**
	 * A seed and a leecher server share a file through the rls:// catalogue from the shell; a seed
	 * of the same LFN with another size is refused with error 3.
	 */
	@Test
	public void twoServersShareThroughRls() throws Exception {
		// the servers keep the catalogue of rls://127.0.0.1:39302 in the default folder
		TestServers.run(TestServers.ROOT, "rm", "-rf",
				new File(System.getProperty("java.io.tmpdir"), "rls-stand-in/127.0.0.1_39302").getPath());
		// The spaces on both sides let the URL sit between the file name and the server address in
		// each command line.
		String rls = " rls://127.0.0.1:39302 ";
		File a = TestServers.folder("rls-seed");
		File b = TestServers.folder("rls-leech");
		Process seed = null, leech = null;
		try {
			seed = TestServers.startServer(a, 48742, 6942);
			leech = TestServers.startServer(b, 48743, 6943);
			TestServers.writeRandom(new File(a, "data/shared.bin"), 700001, 1);
			// odd.bin is 3000 bytes on the seed, and the leecher below holds a 2999-byte file of
			// the same name. That size difference produces the mismatch error.
			TestServers.writeRandom(new File(a, "data/odd.bin"), 3000, 2);
			TestServers.writeRandom(new File(b, "data/odd.bin"), 2999, 3);
			String out = shell(a, "start shared.bin" + rls + "127.0.0.1:48742\nstart odd.bin" + rls
					+ "127.0.0.1:48742\nsleep 3\n");
			assertTrue(out, !out.contains("Error"));
			out = shell(b, "start shared.bin" + rls + "127.0.0.1:48743\nstart odd.bin" + rls
					+ "127.0.0.1:48743\nsleep 3\n");
			// The OK comes from shared.bin. The size error that follows comes from odd.bin, whose
			// local size differs from the catalogue's.
			assertTrue(out, out.contains("[127.0.0.1:48743] OK"));
			assertTrue(out, out.contains("[127.0.0.1:48743] Error! RLS size and file size do not match"));
			byte[] original = TestServers.read(new File(a, "data/shared.bin"));
			File copy = new File(b, "data/shared.bin");
			// Polls for up to 60 s (600 × 100 ms) until the copy exists and its bytes equal the
			// original.
			for (int i = 0; i < 600 && !(copy.exists() && Arrays.equals(original, TestServers.read(copy))); i++)
				Thread.sleep(100);
			assertArrayEquals(original, TestServers.read(copy));
		} finally {
			if (seed != null)
				seed.destroy();
			if (leech != null)
				leech.destroy();
		}
	}
}
