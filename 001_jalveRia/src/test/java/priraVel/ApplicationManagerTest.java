/*
 * Starts a server process in its own folder and drives its control port in two ways: through a
 * ClientShell process whose replies are read back from the shell's log, and through a
 * ControlMessage sent directly over a ClientConnection. The first test relies on the shutdown
 * command to end the server, so it has no cleanup. The second test destroys the server in a
 * finally block.
 */
package priraVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;
import priraVel.messages.MessageCode;

public class ApplicationManagerTest {

	/** The server answers list, delete and shutdown that the shell sends over its control port */
	@Test
	public void shellDrivesServer() throws Exception {
		File dir = TestServers.folder("start");
		Process server = TestServers.startServer(dir, 48690, 6890);
		Process shell = TestServers.startJava(dir, "priraVel.client.ClientShell");
		OutputStream in = shell.getOutputStream();
		// Each line is one shell command addressed to the server. The sleep 2 keeps the shell
		// running for two seconds after the shutdown command.
		in.write(("list 127.0.0.1:48690\ndelete nosuchfile 127.0.0.1:48690\n"
				+ "shutdown 127.0.0.1:48690\nsleep 2\n").getBytes());
		// Closing the stream gives the shell the end of its input after the last command.
		in.close();
		assertTrue(shell.waitFor(30, TimeUnit.SECONDS));
		// The server ending on its own within 30 s shows that the shutdown command reached it.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		String out = new String(TestServers.read(new File(dir, "ClientShell.log")));
		assertTrue(out, out.contains("[127.0.0.1:48690] None"));
		assertTrue(out, out.contains("[127.0.0.1:48690] Error! Cannot delete file"));
		assertTrue(out, out.contains("[127.0.0.1:48690] OK"));
	}

	/** start refuses a name that leads out of the data folder, as delete does */
	@Test
	public void startOutsideDataFolder() throws Exception {
		File dir = TestServers.folder("start-outside");
		Process server = TestServers.startServer(dir, 48690, 6890);
		try {
			TestServers.writeRandom(new File(dir, "outside.bin"), 3000, 5);
			ClientConnection c = TestServers.connect(48690, false, false, false);
			ControlMessage msg = new ControlMessage();
			msg.start("../outside.bin", "rls://127.0.0.1:39303");
			// The name with ../ is answered with ERROR_SIZE_MISMATCH, the same code a leecher gets
			// in DrlsTransferTest for a UID the catalogue does not hold.
			assertEquals(MessageCode.ERROR_SIZE_MISMATCH, c.sendCommand(msg).getResultCode());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}
}
