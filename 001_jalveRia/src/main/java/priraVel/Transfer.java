package priraVel;

import jalveRia.DownloadManager;
import jalveRia.properties.GTOptions;
import jalveRia.properties.GTParameters;

import priraVel.client.SimpleClient;

/**
 * Transfers one file from the command line (see GTOptions): seeds the file -f of the data folder
 * or leeches the UID -i through the catalogue -r, has the servers -u leech it as well, and ends
 * when the transfer ends, seed.time seconds after the file is complete.
 */
public class Transfer {

	public static void main(String[] args) {
		GTOptions opts = new GTOptions();
		opts.parseArguments(args);
		ApplicationManager app = new ApplicationManager();
		if (!app.init(opts))
			System.exit(1);
		try {
			DownloadManager dm = app.startdownload_singlemode(opts.getString("lfn"), opts.getString("rls"));
			String uid = dm.getRLS().getUID();
			System.out.println("Transfer of UID " + uid + " started");
			if (opts.contains("uploadservers")) {
				SimpleClient sc = new SimpleClient(GTParameters.getString("ip.localhost"),
						GTParameters.getInt("port.control"), opts.getString("rls"),
						opts.getString("uploadservers").split(","));
				System.out.println(sc.startRemoteDownload(uid) + " upload servers started");
			}
			dm.join();
			System.out.println("Transfer of UID " + uid + " ended");
			System.exit(0);
		} catch (Exception e) {
			System.err.println("Transfer failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
