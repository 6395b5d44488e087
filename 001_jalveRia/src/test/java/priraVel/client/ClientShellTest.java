package priraVel.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import priraVel.TestServers;

public class ClientShellTest {

	/** Runs the shell on the command file and gives its output */
	static String shell(String commands) throws Exception {
		File dir = TestServers.folder("shell");
		FileWriter w = new FileWriter(new File(dir, "commands"));
		w.write(commands);
		w.close();
		Process shell = TestServers.startJava(dir, "priraVel.client.ClientShell", "-f", "commands");
		shell.getOutputStream().close();
		assertTrue(shell.waitFor(30, TimeUnit.SECONDS));
		return new String(TestServers.read(new File(dir, "ClientShell.log")));
	}

	/** A sleep in the middle of a command file pauses; the commands after it still run */
	@Test
	public void sleepThenNextCommand() throws Exception {
		String out = shell("sleep 0\nhelp\nsleep 0\n");
		assertTrue(out, out.contains("GridTorrentClient commands"));
	}

	/** A command without its name is a parse error, not the end of the shell */
	@Test
	public void statsWithoutName() throws Exception {
		String out = shell("stats 127.0.0.1:48620\nsleep 0\n");
		assertTrue(out, out.contains("parse error"));
	}

	/** A space after the number of seconds */
	@Test
	public void sleepWithTrailingSpace() throws Exception {
		String out = shell("sleep 0 \n");
		assertTrue(out, out.contains("sleeping for 0sec"));
	}
}
