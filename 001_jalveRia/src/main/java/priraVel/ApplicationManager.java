package priraVel;

import jalveRia.DiskManager;
import jalveRia.DownloadManager;
import jalveRia.gsi.GridSecurity;
import jalveRia.network.GTSocket;
import jalveRia.network.GTSocketFactory;
import jalveRia.properties.GTOptions;
import jalveRia.properties.GTParameters;
import jalveRia.rls.GTAttributes;
import jalveRia.rls.GTRLSClient;
import jalveRia.rls.GTRLSFactory;
import jalveRia.serverSideConnection.Server;
import jalveRia.struct.GTURI;

import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;
import priraVel.messages.MessageCode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The entry point of GridTorrent <br>
 * It holds the Server socket that accepts incoming client connections in order
 * to receive transfer commands in the start and stop a file download/upload
 * 
 * 
 */
public class ApplicationManager {

	public static final String RESOURCE_LOG4J_PROPERTY_FILE = "/etc/log4j.properties";
	public static final String DEFAULT_LOG4J_FILE = "etc/log4j.properties";
	private static Logger logger;

	public static String usage = "\n"
			+ "Usage:\n"
			+ "\tjava -cp CLASSPATH priraVel.ApplicationManager\n\n"
			+ "\tConfiguration parameters are set in etc/GridTorrent.properties file or the resource properties are used\n"
			+ "\tLog4j configuration parameters are set in etc/log4j.properties file or the resource properties are used\n"
			+ "\tValid GSI credentials must be installed in the appropriate locations ($HOME/.globus)\n"
			+ "\tThe ./data directory will be used for uploading/downloading data\n"
			+ "\tThe directory will be scanned continuesly for new data to started uploading\n";

	private static void printUsage() {
		System.err.println(ApplicationManager.usage);
	}

	public static boolean serverMode = false;

	/**
	 * List of open connections
	 */
	private ArrayList<ControlConnection> _openConnections;

	/**
	 * map between UIDs (usually torrent files) and downloads
	 */
	private HashMap<String, DownloadManager> _downloads;

	/*
	 * control port
	 */
	private int controlPort = 48620;

	/**
	 * port used for BT DATA
	 */
	private int dataPort = 6881;
	/**
	 * The GridTorrent data directory where to put GridTorrent XML files
	 */
	private String _datadir = "";
	private String _xmldir = "";

	/**
	 * the socket server listening on the designed control port
	 */
	private ServerSocket _serverSck;

	/**
	 * Boolean to represent no problem in communication with the socket Set to
	 * false when a problem occurs on the socket in communication with the tool
	 * (Control) instance
	 */
	boolean noProblem = true;

	/**
	 * our BitTorrent/GridFtp server
	 */
	private Server _server = null;

	/**
	 * authentication parameter for GSI BT extension
	 */
	private boolean _authentication;

	/**
	 * integrity parameter for GSI BT extension
	 */
	private boolean _integrity;

	/**
	 * encryption parameter for GSI BT extension
	 */
	private boolean _encryption;

	/**
	 * 
	 * local address to bind to (used to forcefully set the interface, otherwise
	 * let JVM choose or discover it by looking into the network interfaces)
	 */
	private InetAddress localhost = null;

	public ApplicationManager() {
		controlPort = 0;
		_serverSck = null;
		_openConnections = new ArrayList<ControlConnection>();
		_downloads = new HashMap<String, DownloadManager>();
	}

	/**
	 * Intitialization of the ApplicationManager class.
	 * 
	 * Configuration file is read, and parameters tested to be correct.
	 * 
	 */
	public synchronized boolean init(GTOptions gtOpts) {

		// log4j properties support for the logging system
		String message = null;
		Properties prop;
		try {
			File f = new File(DEFAULT_LOG4J_FILE);
			if (f.exists()) {
				message = "Loading logging (log4j) properties from "
						+ DEFAULT_LOG4J_FILE;
				PropertyConfigurator.configure(DEFAULT_LOG4J_FILE);
			} else {
				message = "Loading logging (log4j) properties from resource "
						+ RESOURCE_LOG4J_PROPERTY_FILE;
				prop = new Properties();
				prop.load(ApplicationManager.class
						.getResourceAsStream(RESOURCE_LOG4J_PROPERTY_FILE));
				PropertyConfigurator.configure(prop);
			}
		} catch (FileNotFoundException e) {
			System.err.println("Error loading logging (log4j) properties");
			return false;
		} catch (IOException e) {
			System.err.println("Error loading logging (log4j) properties");
			return false;
		}

		// store it with the logger for this class
		logger = Logger.getLogger(ApplicationManager.class);

		logger.debug(message);
		try {
			GTParameters.parse(gtOpts);
		} catch (FileNotFoundException e) {
			logger.error("Error loading properties");
			return false;
		} catch (IOException e) {
			logger.error("Error loading properties");
			return false;
		}

		String localhostIP = GTParameters.getString("ip.localhost");
		boolean discoverIP = GTParameters.getBoolean("ip.discover");
		/**
		 * Parse the control port from the property files
		 */
		controlPort = GTParameters.getInt("port.control");
		dataPort = GTParameters.getInt("port.data");

		_datadir = GTParameters.getString("diskpool");

		_authentication = GTParameters.getBoolean("gsi.authentication");
		_integrity = GTParameters.getBoolean("gsi.integrity");
		_encryption = GTParameters.getBoolean("gsi.encryption");

		_xmldir = null;

		File dir = new File(_datadir);
		if ((!dir.exists()) && (!dir.mkdir())) {
			logger
					.error("Error creating directory for storing data files in "
							+ _datadir);
			return false;
		} else {
			_xmldir = _datadir + File.separator + "xml";
			dir = new File(_xmldir);
			if (!dir.exists() && !dir.mkdir()) {
				logger
						.error("Error creating directory for storing xml files in "
								+ _xmldir);
				return false;
			}
		}

		logger.info("Saving data to directory:" + _datadir);
		logger.info("Saving xml to directory:" + _xmldir);

		/*
		 * localhost property, the network interface on which to bind the
		 * BitTorrent peer wire protocol (and thus use it, if the system is on
		 * multihomed configuration)
		 */
		localhost = null;
		try {
			if (localhostIP != null)
				localhost = InetAddress.getByName(localhostIP);
		} catch (UnknownHostException e) {
			logger.error(e);
			logger.error("Error setting localhost: " + localhostIP);
			// ugly but we cannot recover
			System.exit(1);
		}

		if (localhost == null && discoverIP) {

			localhost = discoverIpAddress();

		}

		if (localhost == null) {

			localhost = getLocalHost();

		}

		if (localhost == null) {
			logger
					.error("No public IP found for localhost");
			// ugly but we cannot recover
			System.exit(1);
		}

		logger.info("local IP address: " + localhost.getHostAddress());

		_server = new Server(this, dataPort);

		dataPort = _server.init(_authentication, _integrity, _encryption);

		if (dataPort == 0) {
			// ugly but we cannot recover
			System.exit(0);
		}

		GTURI.setLocalHostPort(localhost.getHostAddress(), dataPort);

		// to be sure GridSecurity is loaded once here
		if (!GridSecurity.initialize())
			System.exit(1);

		return true;
	}

	public void start() {
		serverMode = true;

		/*
		 * Creation of the Server socket
		 */
		try {
			_serverSck = new ServerSocket();
			_serverSck.bind(new InetSocketAddress(controlPort));
		} // error creating or binding server socket
		catch (Exception e) {
			logger.error("ApplicationManager: Error binding server socket" + e);
			_serverSck = null;
			return;
		}

		logger.info("ApplicationManager running on port " + controlPort);
		Socket sckClient;

		while (noProblem) {
			try {
				/*
				 * Waiting for control connections
				 */
				logger
						.info("ApplicationManager is ready to accept incoming connections");
				sckClient = _serverSck.accept();

				if (sckClient != null) {
					String hostname = sckClient.getInetAddress()
							.getHostAddress();

					logger
							.info("ApplicationManager has an incoming connection from : "
									+ hostname);

					GTSocket gtSck = GTSocketFactory.getGTSocket(
							_authentication, _integrity, _encryption);

					if (gtSck.initialize(sckClient) && gtSck.handshake(false)) {
						ControlConnection ctrlCon = new ControlConnection(
								this, gtSck);

						_openConnections.add(ctrlCon);

						ctrlCon.setDaemon(true);
						ctrlCon.start();
					}
				}
			} catch (IOException ioe) {
				if (noProblem) {
					ioe.printStackTrace();
					logger
							.warn("ApplicationManager: An error occured : "
									+ ioe);
					noProblem = false;
				}
			}
		}

		stopThread();
		logger.info("ApplicationManager Stopped");
	}

	/**
	 * Stops accepting control connections and closes the server socket.
	 */
	private void stopThread() {
		if (_serverSck == null || _serverSck.isClosed())
			return;
		noProblem = false;
		try {
			logger.info("ApplicationManager: Stopping normal operations");
			_serverSck.close();
		} catch (Exception e) {
			logger
					.info("ApplicationManager: Error catched while stopping operation: "
							+ e);
		}
	}

	/**
	 * This method returns the control port used by the application manager
	 * 
	 * @return port used by the application manager
	 */
	public int getPort() {
		return controlPort;
	}

	private ArrayList<String> list() {
		ArrayList<String> list = new ArrayList<String>();
		Set<String> activeDownloads = _downloads.keySet();

		Iterator<String> torIter = activeDownloads.iterator();

		while (torIter.hasNext()) {
			String UID = torIter.next();
			DownloadManager dl = _downloads.get(UID);
			String LFN = dl.getRLS().getGTAttrs().getLfn();
			list.add("(UID,LFN)=(" + UID + "," + LFN + ")");
		}
		return list;
	}

	/**
	 * This method returns a list of the current files being transfered (as the
	 * LFN of current transfers)
	 * 
	 * @return ArrayList of Strings representing transfered files
	 */
	private ArrayList<String> listLFNs() {
		ArrayList<String> lfnlist = new ArrayList<String>();
		Collection<DownloadManager> activeDownloads = _downloads.values();

		Iterator<DownloadManager> torIter = activeDownloads.iterator();

		while (torIter.hasNext()) {
			lfnlist.add(torIter.next().getRLS().getGTAttrs().getLfn());
		}
		return lfnlist;
	}

	/**
	 * This method returns a list of the current files being transfered (as the
	 * UID of current transfers)
	 * 
	 * @return ArrayList of Strings representing transfered files
	 */
	private ArrayList<String> listUIDs() {
		ArrayList<String> uidlist = new ArrayList<String>();
		Set<String> activeDownloads = _downloads.keySet();

		Iterator<String> torIter = activeDownloads.iterator();

		while (torIter.hasNext()) {
			uidlist.add(torIter.next());
		}
		return uidlist;
	}

	public synchronized DownloadManager getDownloadManager(String uid) {

		if (_downloads.containsKey(uid)) {
			logger.trace("HashMap contains key " + uid);
		} else {
			logger.trace("HashMap doesn't contains key " + uid);
		}

		return _downloads.get(uid);
	}

	private DownloadManager getDownloadManager() {

		Collection<DownloadManager> activeDownloads = _downloads.values();

		Iterator<DownloadManager> torIter = activeDownloads.iterator();

		if (torIter.hasNext()) {
			return torIter.next();
		}
		return null;
	}

	public DownloadManager startdownload_singlemode(String lfn, String rlsurl)
			throws Exception {

		if (_serverSck != null && _serverSck.isBound())
			return null;

		byte status = startdownload(lfn, rlsurl);

		if (status == MessageCode.OK) {
			return getDownloadManager();
		} else {
			throw new Exception(ControlResult.MessagetoString(status));
		}

	}

	private byte startdownload(String lfn, String rlsurl) {
		GTRLSClient rlsClient = null;
		DiskManager diskManager = null;
		GTAttributes attr = null;

		if (!_server.isAlive()) {
			_server.start();
		}

		rlsClient = GTRLSFactory.getInstance(rlsurl);

		File f = new File(_datadir + File.separator + lfn);
		if (!isInDataDir(f))
			return MessageCode.ERROR_SIZE_MISMATCH;
		try {

			if (f.exists()) {

				attr = new GTAttributes(_datadir, lfn);

				if (rlsClient.initializeSeed(attr, rlsurl, _datadir)) {
					logger.info("We are a seed for existing LFN " + lfn
							+ ", with size " + attr.getFilesize());
				} else {
					logger.error("RLS attributes and file attributes do not match");
					return MessageCode.ERROR_SIZE_MISMATCH;
				}
			} else {

				if (rlsClient.initializeLeecher(lfn, rlsurl, _datadir)) {
					attr = rlsClient.getGTAttrs();
					logger.info("We are a leecher for existing LFN " + lfn
							+ ", with size " + attr.getFilesize());

				} else {
					logger
							.error("Cannot register to RLS or trying to leech a non existing LFN");
					return MessageCode.ERROR_SIZE_MISMATCH;
				}
			}

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (IOException ioe) {
			// catch all kind of IO exceptions here
			logger.error(ioe);
			return MessageCode.ERROR_IO;
		} catch (Exception e) {
			logger.error(e);
			// this looks scary but we're just handling the exception signature
			// of initialize()
			// (because IOExceptions already catched above)
			return MessageCode.ERROR_FILE;
		}

		DownloadManager downloadManager = new DownloadManager(rlsClient,
				diskManager);

		try {
			diskManager = new DiskManager(attr, GTRLSFactory
					.supportsHashes(rlsurl), downloadManager, _datadir);

			downloadManager.setDiskManager(diskManager);

			downloadManager.start();
		} catch (Exception e) {

			logger.error("Start download failed: " + e);
			return MessageCode.ERROR_THREAD;
		}
		// add file to the list of active downloads
		_downloads.put(rlsClient.getUID(), downloadManager);
		logger.trace("Added file with UID " + rlsClient.getUID()
				+ " in the active downloads list");

		return MessageCode.OK;
	}

	private byte stopdownload(String uid) {
		DownloadManager manager = _downloads.remove(uid);
		if (manager != null)
			manager.stopAll();
		// XXX return error if a file with "uid" is not present
		return MessageCode.OK;
	}

	private String stats(String uid) {
		DownloadManager manager = _downloads.get(uid);
		if (manager != null)
			return manager.getStatsSummary();
		else
			return "";
	}

	private int percent(String uid) {
		DownloadManager manager = _downloads.get(uid);
		if (manager != null)
			return manager.getDownloadPercentage();
		else
			return -1;
	}

	private byte delete(String lfn) {
		File target = new File(_datadir + File.separator + lfn);
		if (!isInDataDir(target))
			return MessageCode.ERROR_DELETE_FILE;
		boolean success = target.delete();
		if (success)
			return MessageCode.OK;
		else
			return MessageCode.ERROR_DELETE_FILE;
	}

	private boolean isInDataDir(File f) {
		try {
			String base = new File(_datadir + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized byte shutdown() {

		Collection<DownloadManager> managers = _downloads.values();

		Iterator<DownloadManager> iter = managers.iterator();

		while (iter.hasNext()) {
			DownloadManager manager = iter.next();
			manager.stopAll();
		}
		// close all open connection
		Iterator<ControlConnection> iter1 = _openConnections.iterator();
		while (iter1.hasNext()) {
			ControlConnection ctrlCon = iter1.next();
			ctrlCon.stopThread();
		}

		_server.stopServer();
		stopThread();

		return MessageCode.OK;
	}

	public synchronized void analyseBuffer(ByteBuffer buffer,
			String LOGPREFIX, GTSocket sck) throws IOException {
		ControlResult res = null;

		byte cmd = buffer.get();
		switch (cmd) {
		case MessageCode.LIST:
			logger.debug(LOGPREFIX + " list command");
			res = new ControlResult();
			res.list(list());
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " list command replied");
			break;
		case MessageCode.STARTDOWNLOAD:
			String lfn = ControlMessage.getString(buffer);
			String rlsurl = ControlMessage.getString(buffer);
			logger.debug(LOGPREFIX + " start download UID/filename " + lfn
					+ " with rls " + rlsurl);
			res = new ControlResult();
			res.start(startdownload(lfn, rlsurl));
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " start download command replied");
			break;
		case MessageCode.STOPDOWNLOAD:
			lfn = ControlMessage.getString(buffer);
			logger.debug(LOGPREFIX + " stop download UID " + lfn);
			res = new ControlResult();
			res.stop(stopdownload(lfn));
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " stop download command replied");
			break;

		case MessageCode.DELETEPFN:
			lfn = ControlMessage.getString(buffer);
			logger.debug(LOGPREFIX + " delete local file " + lfn);
			res = new ControlResult();
			res.delete(delete(lfn));
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " delete local file command replied");
			break;

		case MessageCode.SHUTDOWN:
			logger.debug(LOGPREFIX + " shutdown command");
			res = new ControlResult();
			res.shutdown(MessageCode.OK);
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " shutdown command replied");
			shutdown();
			break;

		case MessageCode.STATS:
			logger.debug(LOGPREFIX + " stats command");
			String uid = ControlMessage.getString(buffer);
			res = new ControlResult();
			res.stats(stats(uid));
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " stats command replied");
			break;
		
		case MessageCode.PERCENT:
			logger.debug(LOGPREFIX + " percent command");
			uid = ControlMessage.getString(buffer);
			res = new ControlResult();
			res.percent(percent(uid));
			sck.send(res.getBuffer());
			logger.debug(LOGPREFIX + " percent command replied");
			break;

		}

	}

	public static void main(String[] args) {
		ApplicationManager app = new ApplicationManager();

		System.out.println("Java GridTorrent Server starting");

		if (args.length > 1) {
			System.err.println("Too many arguments");
			ApplicationManager.printUsage();
			return;
		}

		if (app.init(null)) {

			app.start();
		}

	}

	/**
	 * Get InetAddress but ignore loopback and multicast interfaces and iterate
	 * over interfaces if InetAddress.getLocalHost() is not ok
	 */
	static InetAddress getLocalHost() {

		// Try InetAddress.getLocalHost()
		try {
			InetAddress localhost = InetAddress.getLocalHost();

			// Good?
			if (isValidInetAddress(localhost))
				return localhost;
		} catch (UnknownHostException e) {
			// ignore
		}

		// No? OK, iterate over interfaces, looking for a good IP address
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			if (interfaces == null)
				return null;

			while (interfaces.hasMoreElements()) {
				NetworkInterface card = interfaces.nextElement();

				Enumeration<InetAddress> addresses = card.getInetAddresses();
				if (addresses == null)
					continue;

				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (isValidInetAddress(address))
						return address;
				}
			}
		} catch (SocketException se) {
			logger.error(se);
		}

		// Nope, didn't find an address
		return null;
	}

	// validate interface as external address
	public static boolean isValidInetAddress(InetAddress address) {
		return address instanceof Inet4Address
				&& !address.isLoopbackAddress()
				&& !address.isSiteLocalAddress()
				&& !address.isLinkLocalAddress()
				&& !address.isMulticastAddress();
	}

	// either the user asks us to do it explicitly or we discovere thru-the-net
	public static InetAddress discoverIpAddress() {

		try {

			// use "ip.discover.host" and "ip.discover.port" properties for
			// getting the address
			String host = GTParameters.getString("ip.discover.host");
			int port = GTParameters.getInt("ip.discover.port");

			if (host == null || port == -1) {
				// missing or wrong parameters in config file
				return null;
			}

			SocketChannel sChannel = SocketChannel.open(new InetSocketAddress(
					host, port));

			ByteBuffer buf = ByteBuffer.allocate(64);

			int readBytes = sChannel.read(buf);

			sChannel.close();

			buf.flip();

			String remoteIP = new String(buf.array(), 0, readBytes);

			return InetAddress.getByName(remoteIP);

		} catch (IOException ioe) {
			logger.error(ioe);
		}

		return null;
	}

}
