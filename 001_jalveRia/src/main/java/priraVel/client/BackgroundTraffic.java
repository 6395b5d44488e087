/*
 * Runs an endless test cycle against a storage client service at localhost:48620. Each cycle
 * uploads ./data/<filename>, polls its progress until it completes, stops sharing it and deletes
 * it, then downloads it again by UID, polls again and waits a random time. parseargs fills the
 * static fields, and main reads them on every pass. Logging is set up once, from a local file or
 * else from a classpath resource, before the loop starts. Any failed transfer or bad argument ends
 * the process with status 1.
 */
package priraVel.client;

import jalveRia.rls.GTAttributes;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class BackgroundTraffic {

	/**
	 * Printed after every argument error, just before the exit.
	 */
	public static String usage = "\nUsage:\n"
			+ "\tjava -cp CLASSPATH priraVel.BackgroundTraffic <filename> <seconds> \n\n"
			+ "\tUpload the ./data/<filename> ,remove it localy and then download it again\n"
			+ "\tWait a maximum for <seconds> between a full cycle\n";

	/**
	 * Joined directly to filename, so the trailing slash must stay.
	 */
	public static String path = "./data/";

	public static String filename = null;

	public static String uid = null;

	/**
	 * Upper bound in seconds for the random pause between cycles.
	 */
	public static int sleeptime = 0;

	// args[0] is the file name under ./data/ and args[1] the maximum wait in seconds
	public static void parseargs(String[] args) {
		// Any exception here, such as a NumberFormatException from a non-numeric args[1], prints
		// the trace and usage and exits with status 1.
		try {
			if (args.length < 2) {
				System.err.println("Not enough parameters! \n");
				System.err.println(usage);
				System.exit(1);
			}
			filename = args[0];

			File f = new File(path + filename);
			if (f == null || !f.exists()) {
				System.err.println("File not found " + args[0]);
				System.err.println(usage);
				System.exit(1);
			}

			// The UID is the MD5 of the file's content, as the catalogues key it.
			uid = GTAttributes.hashFileContents(f, "MD5");

			sleeptime = Integer.parseInt(args[1]);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(usage);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		try {
			// The relative path is tried against the working directory first. The leading slash
			// makes the fallback an absolute classpath resource name.
			String DEFAULT_LOG4J_FILE = "etc/log4j.properties";
			String RESOURCE_LOG4J_PROPERTY_FILE = "/etc/log4j.properties";

			File f = new File(DEFAULT_LOG4J_FILE);
			if (f.exists()) {
				System.out.println("Loading logging (log4j) properties from "
						+ DEFAULT_LOG4J_FILE);
				PropertyConfigurator.configure(DEFAULT_LOG4J_FILE);
			} else {
				System.out
						.println("Loading logging (log4j) properties from resource "
								+ RESOURCE_LOG4J_PROPERTY_FILE);
				Properties prop = new Properties();
				// If the resource is missing, getResourceAsStream returns null and Properties.load
				// throws a NullPointerException, which the outer catch reports before any cycle
				// runs.
				prop
						.load(SimpleClient.class
								.getResourceAsStream(RESOURCE_LOG4J_PROPERTY_FILE));
				PropertyConfigurator.configure(prop);
			}

			while (true) {
				// Runs on every pass, so each cycle checks again that the file exists and hashes
				// it again.
				BackgroundTraffic.parseargs(args);

				SimpleClient sc;

				sc = new SimpleClient("localhost", 48620);

				sc.enableGSI(false, false, false);

				System.out.println("Uploading file " + filename + " with UID="
						+ uid + " to storage overlay");
				// Times are in whole seconds, and the integer division truncates: 1999 ms becomes
				// 1.
				long timeStart = System.currentTimeMillis() / 1000;
				int p = 0; // percent

				sc.uploadFile(filename, uid);

				long timeStop = System.currentTimeMillis() / 1000;
				// This interval covers only the uploadFile call, not the transfer itself.
				System.out.println("File upload started in "
						+ (timeStop - timeStart) + " sec");
				// Polls every 5 seconds. An interrupt or a failed query (-1) leaves p below 100,
				// which takes the error branch and exits.
				do {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					p = sc.getPercent(uid);
					System.out.println("Upload percent " + p + "%");
				} while (p >= 0 && p < 100);
				// Runs on both the success path and the failure path, before the outcome is
				// checked.
				sc.clearPendingRequests(uid);
				timeStop = System.currentTimeMillis() / 1000;
				if (p >= 100) {
					System.out.println("File " + filename + " with UID=" + uid
							+ " uploaded to the storage overlay in "
							+ (timeStop - timeStart) + " sec");
				} else {
					System.out.println("Error uploading file " + filename
							+ " with UID=" + uid
							+ " uploaded to the storage overlay");
					System.exit(1);
				}
				// The local copy is removed only after a complete upload, so the download that
				// follows has to come from the overlay.
				sc.stopSharing(uid);
				sc.deleteFile(filename);
				// now downloading

				Thread.sleep(5000);
				p = 0;
				timeStart = System.currentTimeMillis() / 1000;
				System.out.println("Downloading file with UID=" + uid
						+ " to storage overlay");
				sc.downloadFile(uid);
				do {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					p = sc.getPercent(uid);
					System.out.println("Download percent " + p + "%");
				} while (p >= 0 && p < 100);
				sc.clearPendingRequests(uid);
				timeStop = System.currentTimeMillis() / 1000;
				if (p >= 100) {
					System.out.println("File " + filename + " with UID=" + uid
							+ " downloaded from storage overlay in "
							+ (timeStop - timeStart) + " sec");
				} else {
					System.out.println("Error downloading file " + filename
							+ " with UID=" + uid
							+ " uploaded to the storage overlay");
					System.exit(1);
				}

				// Math.random is in [0,1), so the wait falls in [0, sleeptime) after the cast
				// truncates it. With sleeptime 10 and a random value of 0.73 it waits 7 seconds;
				// with sleeptime 0 it never waits.
				long tmpsleeptime = (long) (sleeptime*Math.random());
				
				System.out.println("Waiting for "+tmpsleeptime +" seconds");
				
				Thread.sleep(tmpsleeptime*1000);

			}
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

}
