/*
 * Drives a file-distribution experiment from the command line. It parses options, optionally read
 * from a one-argument file, into seed and leecher address lists. It then either pings every peer
 * or tells seeds and leechers to start a download and polls upload progress. Each peer is reached
 * through a cached ExpPeer whose send calls only queue a request, so every step is a send followed
 * by sleep-and-poll loops over that peer's status flags. Hosts that fail to connect go into a
 * shared bad set and are pruned from whichever list is being processed. parseArguments must run
 * before checkPeers or expstart, which read the fields it fills.
 */
package priraVel.client;

import jalveRia.Info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class ExpManager
{
	private static Logger		logger			= Logger.getLogger(ExpManager.class);
	public String				LFN				= null;
	public String				UID				= null;
	public String				RLS				= null;
	public ArrayList<InetSocketAddress>	SEEDS			= new ArrayList<InetSocketAddress>();
	public ArrayList<InetSocketAddress>	LEECHERS		= new ArrayList<InetSocketAddress>();
	/**
	 * Collects every host that failed to connect, across all calls and both lists, and is never
	 * emptied. Each later pass therefore removes those hosts from whatever list it is given,
	 * including after main swaps SEEDS and LEECHERS.
	 */
	private HashSet<InetSocketAddress>	badPeers		= null;

	public boolean				MODE_CHECK		= false;
	public boolean				MODE_SYDAVO_BACKGROUND_TRAFFIC	= false;
	/**
	 * Upper bound in seconds for the random pause between background-traffic rounds in main; no
	 * option sets it.
	 */
	public int				sleeptime		= 30;

	Hashtable<String, String>	parameters		= new Hashtable<String, String>();

	/**
	 * Holds one ExpPeer per address, reused by getClientConnection so that flags set by a peer's
	 * worker thread survive between a send call and the later poll.
	 */
	private HashMap<InetSocketAddress,ExpPeer>	remotePeers	= new HashMap<InetSocketAddress,ExpPeer>();

	public ExpManager()
	{
		badPeers = new HashSet<InetSocketAddress>();
	}

	public InetSocketAddress parseUrl(String serverurl) throws Exception
	{
		String[] array = serverurl.split(":");
		try
		{
			return new InetSocketAddress(InetAddress.getByName(array[0]), Integer.valueOf(array[1]).intValue());
		}
		catch (UnknownHostException e)
		{
			throw new Exception("The IP address of " + array[0] + " could not be determined.");
		}
		catch (java.lang.IllegalArgumentException e)
		{
			throw new Exception("Port " + array[1] + "is outside the specified range of valid port values");
		}
		catch (java.lang.Exception e)
		{
			throw new Exception(e);
		}
	}

	/**
	 * Fills the mode flags and fields from the options and exits the process on help, version, or
	 * any combination outside three accepted ones. A full run needs -f, -i, -r, -s and -l without
	 * -c. -c with -s or -l only checks liveness. -g with the full set runs background traffic. For
	 * example "-c -s h:1" returns, while "-c -g -s h:1" prints usage and exits with 1.
	 */
	public void parseArguments(String[] args)
	{
		int nParams = 0;
		boolean bLEECHERS = false;
		boolean bSEEDS = false;
		boolean bRLS = false;
		boolean bUID = false;
		boolean bLFN = false;

		Options opt = new Options();
		try
		{
			opt.addOption("h", "help", false, "Print help information");
			opt.addOption("v", "version", false, "Print version information");
			opt.addOption("f", "filename", true, "The filename to upload");
			opt.addOption("i", "uid", true, "The UID/hash of the file to download");
			opt.addOption("r", "rls", true, "The rls endpoint (DRLS/Globus RLS/WS-DRLS)");
			opt.addOption("l", "leechers", true, "A comma separated list of servers to use for uploading the file <host:port,host:port>");
			opt.addOption("s", "seeds", true, "The local host IP or FQDN");
			opt.addOption("c", "check", false, "Check if all servers are up and running by sending a simple LIST command");
			opt.addOption("g","sydavo",false,"Create background traffic for SYDAVO project - a single file continuosly donwload/upload");
			BasicParser parser = new BasicParser();
			CommandLine cl = parser.parse(opt, args);
			if (cl.hasOption('h'))
			{
				HelpFormatter f = new HelpFormatter();
				f.printHelp("java -jar GridTorrent.jar [ -f filename | -i id ] -r rls", opt);
				System.exit(0);
			}
			if (cl.hasOption('v'))
			{
				System.out.println("GridTorrent Version Information:");
				System.out.println(jalveRia.Info.getInfo());
				System.exit(0);
			}
			
			if (cl.hasOption('c'))
			{
				MODE_CHECK = true;
			}
			if (cl.hasOption('g'))
			{
				MODE_SYDAVO_BACKGROUND_TRAFFIC = true;
			}
			if (cl.hasOption('f'))
			{
				LFN = cl.getOptionValue('f');
				bLFN=true;
			}
			if (cl.hasOption('i'))
			{
				UID = cl.getOptionValue('i');
				bUID = true;
			}
			if (cl.hasOption('r'))
			{
				RLS = cl.getOptionValue('r');
				bRLS = true;
			}
			if (cl.hasOption('s'))
			{
				// Entries that fail to parse are dropped silently, so bSEEDS is set even if SEEDS
				// ends up empty; the same holds for leechers below.
				String[] array = cl.getOptionValue('s').split(",");
				SEEDS = new ArrayList<InetSocketAddress>();
				for (int i = 0; i < array.length; i++)
				{
					try
					{
						SEEDS.add(ClientShell.parseUrl(array[i]));
					}
					catch (Exception e)
					{}
				}
				bSEEDS = true;
			}
			if (cl.hasOption('l'))
			{
				String[] array = cl.getOptionValue('l').split(",");
				LEECHERS = new ArrayList<InetSocketAddress>();
				for (int i = 0; i < array.length; i++)
				{
					try
					{
						LEECHERS.add(ClientShell.parseUrl(array[i]));
					}
					catch (Exception e)
					{}
				}
				bLEECHERS = true;
			}
		}
		catch (ParseException e)
		{
			// After a parse error no flag has been set, so the checks below fall through to the
			// usage message and exit with status 1.
			System.err.println("Error parsing command line arguments");
			e.printStackTrace();
		}

		if(!MODE_SYDAVO_BACKGROUND_TRAFFIC && !MODE_CHECK && bLFN && bUID && bRLS && bSEEDS && bLEECHERS)
		{
			return;
		}
		if(!MODE_SYDAVO_BACKGROUND_TRAFFIC && MODE_CHECK && (bSEEDS || bLEECHERS))
		{
			return;
		}
		if(MODE_SYDAVO_BACKGROUND_TRAFFIC && !MODE_CHECK && bLFN && bUID && bRLS && bSEEDS && bLEECHERS)
		{
			return;
		}
		System.err.println("Parameter error\n");
		String usage = "java -jar GridTorrent.jar -c [ -s seeds | -l leechers ]\njava -jar GridTorrent.jar [-g] -f filename -i md5hash -r rlsurl -s seeds -l leechers";
		HelpFormatter f = new HelpFormatter();
		f.printHelp(usage, opt);
		System.exit(1);
	}

	/**
	 * Returns the cached peer for the address, or connects a new one when none exists or the
	 * cached socket reports not connected. A replacement overwrites the map entry, so its flags
	 * start from their defaults. A failed connect or handshake surfaces as IOException, which
	 * every caller turns into a bad-peer entry.
	 */
	private ExpPeer getClientConnection(InetSocketAddress ipaddr) throws IOException
	{
		ExpPeer remotePeer;
		if (!remotePeers.containsKey(ipaddr))
		{
			remotePeer = new ExpPeer(false, false, false);
			if (!remotePeer.connect(ipaddr))
			{
				throw new IOException("Cannot connect to " + ipaddr);
			}
			remotePeers.put(ipaddr, remotePeer);
		}
		else
		{
			remotePeer = remotePeers.get(ipaddr);
			if (!remotePeer.getSocket().isConnected())
			{
				remotePeer = new ExpPeer(false, false, false);
				if (!remotePeer.connect(ipaddr))
				{
					throw new IOException("Cannot connect to " + ipaddr);
				}
				remotePeers.put(ipaddr, remotePeer);
			}
		}
		return remotePeer;
	}

	/**
	 * Queues a delete of LFN on each peer without waiting for the reply; the result shows up later
	 * only through ExpPeer.isDeleted.
	 */
	public void deleteFile(ArrayList<InetSocketAddress> peers)
	{
		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				remotePeer.sendDeleteFile(LFN);
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		// Pruning runs after the loop because removing from peers while a for-each loop iterates
		// it would throw ConcurrentModificationException.
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
	}

	/**
	 * Polls every 5 seconds until every remaining peer reports the delete confirmed, listing the
	 * ones still pending each round. It does not return while any reachable peer stays
	 * unconfirmed.
	 */
	public void checkDeleteFile(ArrayList<InetSocketAddress> peers)
	{
		int deletedpeers = 0;
		while (true)
		{
			ArrayList<InetSocketAddress> pendingHosts = new ArrayList<InetSocketAddress>();
			System.out.println("Waiting for peers to start download");
			for (InetSocketAddress host : peers)
			{
				try
				{
					ExpPeer remotePeer = getClientConnection(host);
					if (remotePeer.isDeleted())
					{
						deletedpeers++;
					}
					else
					{
						pendingHosts.add(host);
					}
				}
				catch (IOException e)
				{
					String message = "Could not connect to " + host;
					System.err.println(message);
					logger.error(message);
					badPeers.add(host);
				}
			}
			for (InetSocketAddress host : badPeers)
			{
				peers.remove(host);
			}
			System.out.println(deletedpeers + "/" + peers.size() + " peers have started");
			if (deletedpeers == peers.size())
			{
				break;
			}
			System.out.println(pendingHosts.size() + " peers haven't started yet:");
			for (InetSocketAddress host : pendingHosts)
			{
				System.out.println("-> " + host);
			}
			// The count is rebuilt each round because peers may have been pruned and every
			// confirmed peer is counted again.
			deletedpeers = 0;
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts peers one at a time. After queueing a peer's start request, it sleeps in 5 second
	 * steps until that peer's worker thread records an OK reply, so total time grows with the
	 * number of peers. A peer that never answers OK keeps this loop waiting.
	 */
	public void startDownloadSynchronous(ArrayList<InetSocketAddress> peers, String name, String rlsurl)
	{
		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				remotePeer.sendStartDownload(name, rlsurl);
				
				System.out.println("Waiting for peer " + host + " to start download");
				do
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				while (!remotePeer.isStarted());
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
	}

	/**
	 * Queues the start request on every peer without waiting; checkStartDownload then polls for
	 * the OK replies.
	 */
	public void startDownload(ArrayList<InetSocketAddress> peers, String name, String rlsurl)
	{
		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				remotePeer.sendStartDownload(name, rlsurl);
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
	}

	/**
	 * Uses the same polling scheme as checkDeleteFile but on isStarted. For example, with 3
	 * leechers of which 2 have answered OK, it prints 2/3, lists the third and sleeps 5 seconds
	 * before recounting.
	 */
	public void checkStartDownload(ArrayList<InetSocketAddress> peers)
	{
		int startedpeers = 0;
		while (true)
		{
			ArrayList<InetSocketAddress> pendingHosts = new ArrayList<InetSocketAddress>();
			System.out.println("Waiting for peers to start download");
			for (InetSocketAddress host : peers)
			{
				try
				{
					ExpPeer remotePeer = getClientConnection(host);
					if (remotePeer.isStarted())
					{
						startedpeers++;
					}
					else
					{
						pendingHosts.add(host);
					}
				}
				catch (IOException e)
				{
					String message = "Could not connect to " + host;
					System.err.println(message);
					logger.error(message);
					badPeers.add(host);
				}
			}
			for (InetSocketAddress host : badPeers)
			{
				peers.remove(host);
			}
			System.out.println(startedpeers + "/" + peers.size() + " peers have started");
			if (startedpeers == peers.size())
			{
				break;
			}
			System.out.println(pendingHosts.size() + " peers haven't started yet:");
			for (InetSocketAddress host : pendingHosts)
			{
				System.out.println("-> " + host);
			}
			startedpeers = 0;
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each peer's percent is reset to 0 before the query is queued, so a peer that has not replied
	 * by the time getPercent runs counts as 0%.
	 */
	public void sendPercent(ArrayList<InetSocketAddress> peers, String name)
	{
		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				remotePeer.sendPercent(name);
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
	}

	/**
	 * Returns the integer mean of the peers' last reported percentages; for example 100 and 50
	 * give 75. The sum covers only peers that connected, while the divisor is the list size after
	 * bad hosts are pruned. Peers below 100 are printed with their value.
	 */
	public int getPercent(ArrayList<InetSocketAddress> peers)
	{
		int percent = 0;
		int total_percent = 0;
		ArrayList<String> pendingHosts = new ArrayList<String>();

		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				percent = remotePeer.getPercent();
				total_percent = total_percent + percent;
				if (percent < 100)
				{
					pendingHosts.add(host + " " + percent + "%");
				}
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
		System.out.println(pendingHosts.size() + " peers still downloading yet:");
		for (String host_percent : pendingHosts)
		{
			System.out.println("-> " + host_percent);
		}
		return total_percent / peers.size();
	}

	/**
	 * Uses a LIST request as a ping. Queueing it resets the peer's alive flag, and any reply sets
	 * it again.
	 */
	public void sendPing(ArrayList<InetSocketAddress> peers)
	{

		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				remotePeer.sendList();
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
	}

	/**
	 * Counts peers whose LIST reply has arrived. It sends nothing itself, so sendPing must come
	 * first.
	 */
	public int getPong(ArrayList<InetSocketAddress> peers)
	{
		int aliveCount = 0;

		for (InetSocketAddress host : peers)
		{
			try
			{
				ExpPeer remotePeer = getClientConnection(host);
				if (remotePeer.isAlive())
				{
					aliveCount++;
				}
			}
			catch (IOException e)
			{
				String message = "Could not connect to " + host;
				System.err.println(message);
				logger.error(message);
				badPeers.add(host);
			}
		}
		for (InetSocketAddress host : badPeers)
		{
			peers.remove(host);
		}
		return aliveCount;
	}

	/**
	 * When exactly one argument names an existing file, replaces the arguments with the file's
	 * trimmed lines, one argument per line. For example, lines "-c", "-s" and "h:1" become three
	 * arguments. Otherwise the arguments are returned unchanged, and read errors exit with status
	 * 1.
	 */
	public static String[] decoupleFileArgs(String[] args)
	{
		if (args.length == 1)
		{
			File f = new File(args[0]);
			if (f.exists())
			{
				ArrayList<String> tmp = new ArrayList<String>();
				try
				{
					BufferedReader d = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					String s;
					while ((s = d.readLine()) != null)
					{
						tmp.add(s.trim());
					}
					d.close();
				}
				catch (FileNotFoundException e)
				{
					System.err.println("Argument file not found! " + e);
					System.exit(1);
				}
				catch (IOException e)
				{
					System.err.println("Error reading argument file! " + e);
					System.exit(1);
				}
				args = new String[tmp.size()];
				for (int i = 0; i < args.length; i++)
				{
					args[i] = tmp.get(i);
				}
			}
		}
		return args;
	}

	/**
	 * Pings both lists once, then recounts replies up to six times, 5 seconds apart, stopping
	 * early once every remaining seed and leecher has answered. Percentages use integer division;
	 * for example 3 of 4 seeds alive prints 75%. Hosts that could not connect come from badPeers,
	 * and connected peers that never answered are listed as timed out.
	 */
	public void checkPeers()
	{
		sendPing(SEEDS);
		sendPing(LEECHERS);
		int count = 0;
		int leechersAlive = 0;
		int seedsAlive = 0;

		while (count < 6)
		{
			leechersAlive = 0;
			seedsAlive = 0;
			seedsAlive = getPong(SEEDS);
			leechersAlive = getPong(LEECHERS);
			System.out.println("Seeds alive count " + seedsAlive);
			System.out.println("Leechers alive count " + leechersAlive);

			if (seedsAlive == SEEDS.size() && leechersAlive == LEECHERS.size())
			{
				break;
			}

			count++;

			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		if (SEEDS.size() > 0)
		{
			System.out.println("Seeds alive percent " + (100 * seedsAlive / SEEDS.size()) + "%");
		}
		else
		{
			System.out.println("There are no seeds left to check");
		}
		if (LEECHERS.size() > 0)
		{
			System.out.println("Leechers alive percent " + (100 * leechersAlive / LEECHERS.size()) + "%");
		}
		else
		{
			System.out.println("There are no leechers left to check");
		}
		
		System.out.println("Could not connect to " + badPeers.size() + " servers :");
		Iterator<InetSocketAddress> badIt = badPeers.iterator();
		while (badIt.hasNext())
		{
			System.out.println("-> " + badIt.next());
		}
		System.out.println("Timed out servers :");
		Iterator<ExpPeer> it = remotePeers.values().iterator();
		while (it.hasNext())
		{
			ExpPeer remotePeer = it.next();
			if (!remotePeer.isAlive())
			{
				System.out.println("-> " + remotePeer.getSockAddr());
			}
		}
	}

	/**
	 * Runs one round. Seeds are started one by one with LFN, leechers are started together with
	 * UID and awaited, and progress is then polled every 5 seconds until the mean leecher percent
	 * reaches 100. The final time covers leecher start plus transfer, since timeStart is reset
	 * before the leecher phase.
	 */
	public void expstart()
	{
		long timeStart = 0L;
		long timeStop = 0L;

		timeStart = System.currentTimeMillis() / 1000L;
		System.out.println("Starting SEEDS");
		startDownloadSynchronous(SEEDS, LFN, RLS);
		timeStop = System.currentTimeMillis() / 1000L;
		System.out.println("SEED start finished in " + (timeStop - timeStart) + " sec");

		timeStart = System.currentTimeMillis() / 1000L;
		System.out.println("Starting LEECH");
		startDownload(LEECHERS, UID, RLS);
		System.out.println("LEECH commands sent");
		checkStartDownload(LEECHERS);
		timeStop = System.currentTimeMillis() / 1000L;
		System.out.println("LEECH start finished in " + (timeStop - timeStart) + " sec");

		int p = 0;
		while (true)
		{
			// The query is re-sent each round, and the 5 second pause gives worker threads time to
			// store replies before getPercent reads them.
			sendPercent(LEECHERS, UID);
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
			p = getPercent(LEECHERS);
			System.out.println("Upload percent " + p + "%");
			if (p >= 100)
			{
				break;
			}
		}
		timeStop = System.currentTimeMillis() / 1000L;
		System.out.println("File "+LFN+" with UID="+UID+" uploaded to storage overlay in " + (timeStop - timeStart) + " sec");
	}

	/**
	 * Check mode exits after checkPeers. Background-traffic mode has no break: after each round it
	 * waits a random 0 to sleeptime seconds (below 30000 ms by default), deletes LFN on the
	 * current seeds, then swaps the lists so the peers that just downloaded act as seeds next
	 * time. Any other accepted run does a single expstart.
	 */
	public static void main(String[] args)
	{
		System.out.println("Java GridTorrent ExpManager starting");
		ExpManager experiment = new ExpManager();
		experiment.parseArguments(decoupleFileArgs(args));

		if (experiment.MODE_CHECK)
		{
			experiment.checkPeers();
			System.exit(0);
		}
		else if(experiment.MODE_SYDAVO_BACKGROUND_TRAFFIC)
		{
			while(true)
			{
				experiment.expstart();
				long sleeptime = (long)(experiment.sleeptime * 1000.0 * Math.random());
				try
				{
					Thread.sleep(sleeptime);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				experiment.deleteFile(experiment.SEEDS);
				ArrayList<InetSocketAddress> tmp = experiment.SEEDS;
				experiment.SEEDS = experiment.LEECHERS;
				experiment.LEECHERS = tmp;
			}
			
		}
		experiment.expstart();
		System.exit(0);
	}
}
