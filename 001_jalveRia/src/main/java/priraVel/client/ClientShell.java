/*
 * Runs a command shell that reads one command per line, from standard input or from a file given
 * with -f. Each line is checked against regular expressions built from the patterns below and
 * forwarded to a ClientManager as a call aimed at a server's host:port. main configures log4j
 * first, then builds the ClientManager, picks the input and loops. Each matched command pulls out
 * its arguments, turns the server argument into an InetSocketAddress with parseUrl, and skips the
 * call when that returns null. When a command file runs out, reading carries on from standard
 * input; end of standard input ends the loop, and exit or quit end the process.
 */
package priraVel.client;

import priraVel.ApplicationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.log4j.PropertyConfigurator;

public class ClientShell {

	/**
	 * Classpath resource used only when DEFAULT_LOG4J_FILE does not exist; the leading slash makes
	 * getResourceAsStream resolve it from the classpath root.
	 */
	public static final String RESOURCE_LOG4J_PROPERTY_FILE = "/etc/log4j.properties";
	/**
	 * Relative path, resolved against the process working directory and checked first by main.
	 */
	public static final String DEFAULT_LOG4J_FILE = "etc/log4j.properties";

	/**
	 * A name and a catalogue URL end in \s+, so that concatenating the patterns in the command checks
	 * asks for the spaces between arguments; the others end in \s*. The port part \d* may be empty.
	 */
	static final String RLS_PATTERN = "[d]?rls://[[a-zA-Z0-9]|\\.|\\-]*:\\d*\\s+";
	/**
	 * The host part uses *, so it may be empty, and the trailing \s* lets the address end the
	 * line.
	 */
	static final String URL_PATTERN = "[[a-zA-Z0-9]|\\.|\\-]*:\\d*\\s*";
	/**
	 * Unlike the host part, a name needs at least one character and may also hold underscores.
	 */
	static final String LFN_PATTERN = "[[a-zA-Z0-9]|\\.|\\-|\\_]+\\s+";
	static final String NUMBER_PATTERN = "\\d+\\s*";

	private ClientManager cm;

	/**
	 * Splits on ':' and resolves the host by name, so "localhost:7000" gives the loopback address
	 * with port 7000; every failure is printed and turned into null, which main takes as the
	 * signal to skip the command.
	 */
	public static InetSocketAddress parseUrl(String serverurl) {
		/* split the ip and port */
		String[] array = serverurl.split(":");

		/* now try to lookup ip */
		try {
			// Without a ':' array[1] throws ArrayIndexOutOfBoundsException, caught by the last
			// handler; an empty or non-numeric port throws NumberFormatException, an
			// IllegalArgumentException, so it lands in the second handler, as does a port above
			// 65535.
			return new InetSocketAddress(InetAddress.getByName(array[0]), Integer.valueOf(array[1]));
		} catch (UnknownHostException e) {
			System.out.println("The IP address of " + array[0] + " could not be determined.");
			return null;
		} catch (IllegalArgumentException e) {
			System.out.println("Port " + array[1] + "is outside the specified range of valid port values");
			e.printStackTrace();
			return null;
		} catch (Exception e) {

			System.out.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static void printCommands() {

		System.out.println("GridTorrentClient commands");

		System.out.println("start name rlsip:rlsport ip:port \n\t Starts a new download on server listening on ip:port");
		System.out.println("\t\t\t if the LFN=name exists in the data directory then GT starts to share the file");
		System.out.println("\t\t\t else GT search in the RLS for the UID=name and tries to downloaded");
		System.out.println("stop uid ip:port   \n\t Stops an existing download on server listening on ip:port");
		System.out.println("delete lfn ip:port \n\t Stop and deleting local files for existing download on server listening on ip:port");

		System.out.println("list ip:port       \n\t Listing existing downloads UIDs/LFNs on server listening on ip:port");
		System.out.println("stats uid ip:port  \n\t Show download statistics for the specific UID on server listening on ip:port");

		System.out.println("shutdown ip:port   \n\t Shutting down server listening on ip:port");
		System.out.println("sleep sec          \n\t The shell sleeps for sec seconds");
		System.out.println("exit               \n\t Exiting/Quiting GridTorrentClient");
		System.out.println("quit               \n\t Exiting/Quiting GridTorrentClient");
	}

	/**
	 * Always ends the process with status 1, so no caller continues after it.
	 */
	public static void printUsage() {
		System.out.println("Java GridTorrentClient usage");
		System.out.println("-h \t prints this help message");
		System.out.println("-f \t takes commands from file instead of the interactive section");
		System.out.println("");
		printCommands();

		System.exit(1);
	}

	public static void main(String[] args) {

		System.out.println("Java GridTorrentClient starting");
		System.out.println("type 'help' for help");
		System.out.println("");

		try {
			/*
			 * configure logging before anything else
			 */
			File f = new File(DEFAULT_LOG4J_FILE);
			// A file in the working directory takes precedence over the bundled resource.
			if (f.exists()) {
				System.out.println("Loading logging (log4j) properties from "
								+ DEFAULT_LOG4J_FILE);
				PropertyConfigurator.configure(DEFAULT_LOG4J_FILE);
			} else {
				System.out.println("Loading logging (log4j) properties from resource "
						+ RESOURCE_LOG4J_PROPERTY_FILE);
				Properties prop = new Properties();
				prop.load(ApplicationManager.class.getResourceAsStream(RESOURCE_LOG4J_PROPERTY_FILE));
				PropertyConfigurator.configure(prop);
			}
		} catch (FileNotFoundException e) {
			System.err.println("Error loading logging (log4j) properties");
		} catch (IOException e) {
			System.err.println("Error loading logging (log4j) properties");
		}

		ClientManager client = new ClientManager(true);

		FileInputStream input = null;
		boolean bInteractive = true;
		// Zero arguments and a single argument both fall through to interactive mode; only the
		// exact pair -f path switches to a file.
		if (args.length > 2) {
			printUsage();
			System.exit(1);
		}
		if (args.length == 2) { /* takes input from the file */
			if (args[0].contentEquals("-f")) {
				try {

					input = new FileInputStream(new File(args[1]));
					if (input != null)
						bInteractive = false;

				} catch (Exception e) {
					System.err.println(e);
					System.exit(1);
				}
			} else {
				printUsage();
				System.exit(1);
			}
		}

		/* read commands from the chosen input */
		Scanner s = null;
		if (bInteractive) {
			s = new Scanner(System.in);
		} else {
			s = new Scanner(input);
		}

		System.out.print("# ");
		while (true) {

			String cmd = "";
			try {
				cmd = s.nextLine();
			} catch (NoSuchElementException e) {
				/* command file exhausted: continue interactively */
				if (bInteractive == false) {
					bInteractive = true;
					// A command file that neither exits nor ends in sleep therefore leaves the
					// user at an interactive prompt; end of standard input itself reaches the
					// break and main returns.
					s = new Scanner(System.in);
					continue;
				}
				break;
			}

			// Only a line of exactly one whitespace character is skipped; an empty line reaches
			// the final else. continue also skips the prompt printed at the loop end.
			if (cmd.matches("^\\s$")) {
				continue;
			}
			// String.matches must match the whole line, so the ^ anchors and the missing $ here
			// change nothing.
			if (cmd.matches("^list "
					+ URL_PATTERN)) {
				String serverurl = cmd.substring(5);

				System.out.println("Listing files from " + serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.listLFN(serverAddr);
				}
			} else if (cmd.matches("^stats "
					+ LFN_PATTERN + URL_PATTERN + "$")) {
				// The pattern guarantees whitespace between the three words, so three next() calls
				// always find them.
				Scanner tmpscan = new Scanner(cmd);
				/* skip the command word */
				tmpscan.next();
				String lfn = tmpscan.next();
				String serverurl = tmpscan.next();

				tmpscan.close();

				System.out.println("Request statistics for " + lfn
						+ " on server " + serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.statsDownload(lfn, serverAddr);
				}
			} else if (cmd.matches("^start "
					+ LFN_PATTERN + RLS_PATTERN + URL_PATTERN + "$")) {

				Scanner tmpscan = new Scanner(cmd);
				/* skip the command word */
				tmpscan.next();
				String lfn = tmpscan.next();
				String rlsurl = tmpscan.next();
				String serverurl = tmpscan.next();
				tmpscan.close();

				System.out.println("Starting lfn " + lfn + " on server "
						+ serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.startDownload(lfn, rlsurl, serverAddr);
				}
			} else if (cmd.matches("^stop "
					+ LFN_PATTERN  + URL_PATTERN + "$")) {

				Scanner tmpscan = new Scanner(cmd);
				/* skip the command word */
				tmpscan.next();
				String lfn = tmpscan.next();
				String serverurl = tmpscan.next();
				tmpscan.close();

				System.out.println("Stopping lfn " + lfn + " on server "
						+ serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.stopDownload(lfn, serverAddr);
				}
			} else if (cmd.matches("^delete "
					+ LFN_PATTERN + URL_PATTERN + "$")) {

				// Same parsing as stop; only the ClientManager call differs.
				Scanner tmpscan = new Scanner(cmd);
				/* skip the command word */
				tmpscan.next();
				String lfn = tmpscan.next();
				String serverurl = tmpscan.next();
				tmpscan.close();

				System.out.println("Deleting lfn " + lfn + " on server "
						+ serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.deletePFN(lfn, serverAddr);
				}
			} else if (cmd.matches("^shutdown " + URL_PATTERN + "$")) {

				// Offset 9 is the length of "shutdown ".
				String serverurl = cmd.substring(9);

				System.out.println("Shutting down server on " + serverurl);

				InetSocketAddress serverAddr = parseUrl(serverurl);
				if (serverAddr != null) {
					client.shutdown(serverAddr);
				}

			} else if (cmd.contentEquals("help")) {
				// contentEquals needs the exact word, so "help" with a trailing blank ends up as a
				// parse error.
				printCommands();
			} else if (cmd.contentEquals("exit")) {
				System.out.println("exiting program...");
				// Ends the whole JVM with status 0 without closing the input.
				System.exit(0);
			} else if (cmd.contentEquals("quit")) {
				System.out.println("quiting program...");
				System.exit(0);
			} else if (cmd.matches("^sleep " + NUMBER_PATTERN)) {
				int time = 0;
				// For "sleep 3 " the substring is "3 ", trim leaves 3, and the thread sleeps 3000
				// ms.
				String timestr = cmd.substring(6);

				time = Integer.parseInt(timestr.trim());
				System.out.println("sleeping for " + time + "sec");

				/* sleep for time seconds */
				try {
					Thread.sleep(time * 1000);
				} catch (Exception e) {
					// An interrupted sleep skips both the prompt and the end-of-file exit check
					// below.
					continue;
				}
				// After a full sleep that is the last command of a command file the program exits
				// with status 0.
				if (!bInteractive && !s.hasNext())
					System.exit(0);
			} else {
				// Any unmatched line is reported and the loop goes on with the next one.
				System.out.println("parse error");
			}
			System.out.print("# ");
		}

	}

}
