package priraVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import jalveRia.rls.GTAttributes;
import priraVel.client.ClientConnection;
import priraVel.messages.ControlMessage;

/**
 * Starts the programs as their own processes, each from a folder of its own, for the tests.
 */
public class TestServers {

	public static final File ROOT = new File(System.getProperty("user.dir"));
	public static final File GSI = new File(ROOT, "target/gsi");

	/** The throwaway CA and user credential of stubs/make-credentials.sh, made once */
	public static synchronized List<String> gsiOptions() throws Exception {
		if (!new File(GSI, "usercert.pem").exists())
			run(ROOT, "sh", "stubs/make-credentials.sh", GSI.getPath());
		return Arrays.asList("-DX509_CERT_DIR=" + GSI + "/certificates",
				"-DX509_USER_CERT=" + GSI + "/usercert.pem", "-DX509_USER_KEY=" + GSI + "/userkey.pem",
				"-DX509_USER_PROXY=" + GSI + "/proxy.pem",
				"-Djava.security.properties=" + ROOT + "/001_jalveRia/etc/gsi.security");
	}

	/** A new empty folder under target/it */
	public static File folder(String name) throws Exception {
		File dir = new File(ROOT, "target/it/" + name);
		run(ROOT, "rm", "-rf", dir.getPath());
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes dir/etc/GridTorrent.properties (the shipped one, with the ports and the settings
	 * given as key=value), starts priraVel.ApplicationManager in dir and waits for its control port.
	 */
	public static Process startServer(File dir, int controlPort, int dataPort, String... settings) throws Exception {
		writeSettings(dir, controlPort, dataPort, settings);
		Process server = startJava(dir, "priraVel.ApplicationManager");
		waitForPort(controlPort, server);
		return server;
	}

	/** Writes dir/etc/GridTorrent.properties: the shipped one with the ports and settings given */
	public static void writeSettings(File dir, int controlPort, int dataPort, String... settings) throws Exception {
		Properties p = new Properties();
		InputStream in = TestServers.class.getResourceAsStream("/etc/GridTorrent.properties");
		p.load(in);
		in.close();
		p.setProperty("port.control", "" + controlPort);
		p.setProperty("port.data", "" + dataPort);
		for (String s : settings)
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		new File(dir, "etc").mkdirs();
		new File(dir, "data").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "etc/GridTorrent.properties"));
		p.store(out, null);
		out.close();
	}

	/** Starts a class of the build in dir, with the credentials' settings; output goes to dir/<class>.log */
	public static Process startJava(File dir, String mainClass, String... args) throws Exception {
		return startJava(dir, gsiOptions(), mainClass, args);
	}

	/** Starts a class of the build in dir with the JVM options given */
	public static Process startJava(File dir, List<String> options, String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.addAll(options);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.redirectOutput(new File(dir, mainClass.substring(mainClass.lastIndexOf('.') + 1) + ".log"));
		return pb.start();
	}

	/** Runs a command to its end and gives its output */
	public static String run(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	public static void waitForPort(int port, Process p) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				if (p != null && !p.isAlive())
					throw new IllegalStateException("process ended before port " + port + " opened");
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("port " + port + " did not open");
	}

	/** Writes size random bytes, drawn from seed, to f and gives them */
	public static byte[] writeRandom(File f, int size, long seed) throws IOException {
		byte[] content = new byte[size];
		new Random(seed).nextBytes(content);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return content;
	}

	/** The UID the catalogues give a file: the MD5 of its content, in hex */
	public static String uid(byte[] content) throws Exception {
		return GTAttributes.bytesToHex(MessageDigest.getInstance("MD5").digest(content));
	}

	public static byte[] read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	/** A control connection to the server on the port, with the GSI mode given */
	public static ClientConnection connect(int port, boolean auth, boolean integ, boolean enc) throws Exception {
		ClientConnection c = new ClientConnection(auth, integ, enc);
		c.connect(new InetSocketAddress("127.0.0.1", port));
		return c;
	}

	/** The percentage of the transfer uid, as SimpleClient.getPercent asks it */
	public static int percent(ClientConnection c, String uid) {
		ControlMessage msg = new ControlMessage();
		msg.percent(uid);
		return c.sendCommand(msg).getResultInteger();
	}

	/** Waits up to 90 s for the transfer uid to reach 100 % */
	public static void waitForTheEnd(ClientConnection c, String uid) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (percent(c, uid) < 100 && System.currentTimeMillis() < end)
			Thread.sleep(500);
	}
}
