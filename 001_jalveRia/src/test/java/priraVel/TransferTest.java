package priraVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TransferTest {

	static String log(File dir, String name) throws Exception {
		return new String(TestServers.read(new File(dir, name + ".log")));
	}

	/**
	 * A seed (-f, with an upload server -u) and a leecher (-i) of the start class share a file
	 * through a drls:// catalogue; each ends by itself after its seed time, with status 0.
	 */
	@Test
	public void seedAndLeechFromCommandLine() throws Exception {
		File root = TestServers.folder("transfer");
		// Each program gets its own folder, so each has its own settings, data folder and
		// Transfer.log.
		File gw = new File(root, "gateway"), up = new File(root, "up"), seed = new File(root, "seed"),
				leech = new File(root, "leech");
		gw.mkdirs();
		seed.mkdirs();
		leech.mkdirs();
		up.mkdirs();
		// One million random bytes from seed 1, so the UID is known before anything starts.
		byte[] content = new byte[1000000];
		new Random(1).nextBytes(content);
		String uid = TestServers.uid(content);
		Process gateway = TestServers.startJava(gw, "dht.HttpGateway", "8095");
		Process server = null, seeder = null, leecher = null;
		try {
			TestServers.waitForPort(8095, gateway);
			// Only the upload target runs as a full server. The seed and leech folders just get
			// settings, because Transfer runs in them.
			server = TestServers.startServer(up, 48780, 6980);
			// writeSettings also creates the data folder that the seed's file is written into.
			TestServers.writeSettings(seed, 48781, 6981);
			TestServers.writeSettings(leech, 48782, 6982);
			FileOutputStream out = new FileOutputStream(new File(seed, "data/f.bin"));
			out.write(content);
			out.close();
			// With -t 20 the seed keeps seeding for 20 s. The -u option names the upload server
			// that is told to fetch the file.
			seeder = TestServers.startJava(seed, "priraVel.Transfer", "-f", "f.bin", "-r", "drls://127.0.0.1:8095",
					"-t", "20", "-u", "127.0.0.1:48780");
			// Waits up to 30 s for the seed to log that its upload servers started, before the
			// leecher starts.
			for (int i = 0; i < 300 && !log(seed, "Transfer").contains("upload servers started"); i++)
				Thread.sleep(100);
			// The count must be 1, matching the single address given to -u.
			assertTrue(log(seed, "Transfer"), log(seed, "Transfer").contains("1 upload servers started"));
			// With -t 0 the leecher exits as soon as its copy is complete, which waitFor depends
			// on.
			leecher = TestServers.startJava(leech, "priraVel.Transfer", "-i", uid, "-r", "drls://127.0.0.1:8095",
					"-t", "0");
			assertTrue(leecher.waitFor(60, TimeUnit.SECONDS));
			assertEquals(log(leech, "Transfer"), 0, leecher.exitValue());
			assertArrayEquals(content, TestServers.read(new File(leech, "data/f.bin")));
			File copy = new File(up, "data/f.bin");
			// The upload server fetches the file on its own, so its copy is polled for up to 30 s.
			for (int i = 0; i < 300 && !(copy.exists() && Arrays.equals(content, TestServers.read(copy))); i++)
				Thread.sleep(100);
			assertArrayEquals(content, TestServers.read(copy));
			// The seeder ends by itself once its 20 s of seed time are over.
			assertTrue(seeder.waitFor(60, TimeUnit.SECONDS));
			assertEquals(log(seed, "Transfer"), 0, seeder.exitValue());
		} finally {
			// The destroy order is leecher, seeder, server, then gateway, and it skips any process
			// that never started.
			for (Process p : new Process[] { leecher, seeder, server, gateway })
				if (p != null)
					p.destroy();
		}
	}

	/** Runs the start class with args to its end; gives its status and output */
	static String options(File dir, int status, String... args) throws Exception {
		// Every run writes to the same Transfer.log, and the redirect truncates it, so the file
		// holds only this run's output.
		Process p = TestServers.startJava(dir, "priraVel.Transfer", args);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = log(dir, "Transfer");
		// The assertion message carries the arguments and the output, so a wrong status shows
		// which run failed and why.
		assertEquals(Arrays.toString(args) + out, status, p.exitValue());
		return out;
	}

	/** Help and version end with 0; a missing or doubled choice, no catalogue or a bad number with 1 */
	@Test
	public void optionRules() throws Exception {
		File dir = TestServers.folder("options");
		assertTrue(options(dir, 0, "-h").contains("[ -f filename | -i id ] -r rls"));
		assertTrue(options(dir, 0, "-v").contains("Version Information"));
		assertTrue(options(dir, 1, "-r", "drls://127.0.0.1:8095").contains("One of filename/UID parameters"));
		assertTrue(options(dir, 1, "-f", "a", "-i", "b", "-r", "x").contains("Only one of filename/UID"));
		assertTrue(options(dir, 1, "-f", "a").contains("The URL of the RLS is necessary"));
		// The seed time must be a whole number, so 1.5 is rejected.
		assertTrue(options(dir, 1, "-f", "a", "-r", "x", "-t", "1.5").contains("seedtime argument"));
		assertTrue(options(dir, 1, "-f", "a", "-r", "x", "-p", "big").contains("piecesize argument"));
		assertTrue(options(dir, 1, "-f", "a", "-r", "x", "-b", "big").contains("blocksize argument"));
		assertTrue(options(dir, 1, "-f", "a", "-r", "x", "-e", "often").contains("failurerate argument"));
		// -f given last, with no value after it, fails at parsing rather than at the filename
		// check.
		assertTrue(options(dir, 1, "-r", "x", "-f").contains("Error parsing command line arguments"));
	}
}
