/*
 * Drives one local transfer server and a list of remote storage servers over control connections,
 * to push a file into a storage overlay and fetch it back. Construction fixes the local endpoint,
 * a registry endpoint (rlsurl) and the storage servers, either given directly or read from a
 * two-line configuration fetched over HTTP or, if that fails, read from a file under etc/.
 * Commands go through sendCommand, which reuses one cached ClientConnection per address and
 * resends once when a cached one fails. Operations that start transfers record in pendingRequests
 * which hosts handle a uid; getPercent averages those hosts' progress, and clearPendingRequests
 * drops the record.
 */
package priraVel.client;

import jalveRia.gsi.GridSecurity;
import jalveRia.rls.GTAttributes;

import priraVel.messages.ControlMessage;
import priraVel.messages.ControlResult;
import priraVel.messages.MessageCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SimpleClient{
	private static Logger logger = Logger.getLogger(SimpleClient.class);
	/**
	 * Both static settings are read by httpGetList and getLocalConfiguration during construction,
	 * so a setter affects only instances built after it is called, and affects every such
	 * instance.
	 */
	private static String CONF_FILENAME = "simpleclient.gridtorrent.conf";
	private static String CONF_URL = "http://www.storage-overlay.example/conf/";

	public static String getConfFilename() {
		return CONF_FILENAME;
	}


	public static String getConfURL() {
		return CONF_URL;
	}
	
	public static void setConfFilename(String value) {
		CONF_FILENAME = value;
	}


	public static void setConfURL(String value) {
		CONF_URL = value;
	}
	
	/**
	 * Sent with every start message, so each server is told which registry endpoint to use for the
	 * uid.
	 */
	private String rlsurl; 
	private InetSocketAddress localhost = null;
	private ArrayList<InetSocketAddress> storageServers = null;
	/**
	 * At most one connection per address; getClientConnection replaces an entry in place once its
	 * socket is no longer usable.
	 */
	private HashMap<InetSocketAddress,ClientConnection> openConnections;
	/**
	 * Maps a uid to the hosts whose progress getPercent averages; uploadFile stores the
	 * storageServers list object itself, while the other operations store a list built for the
	 * call.
	 */
	private HashMap<String,ArrayList<InetSocketAddress> > pendingRequests;
	/**
	 * These three flags are handed to each ClientConnection when it is created, so enableGSI must
	 * run before the first command to an address; a connection already cached keeps the settings
	 * it was built with.
	 */
	private boolean authentication = false;
	private boolean integrity = false;
	private boolean encryption = false;
	
	
	/**
	 * A bad server entry stops parsing at that entry: servers before it stay in the list, the rest
	 * are dropped, and the constructor still succeeds.
	 */
	public SimpleClient( String host, int port, String rlsurl, String[] servers ) throws UnknownHostException {
		this.rlsurl = rlsurl; 
		this.localhost = new InetSocketAddress( InetAddress.getByName(host), port );
		parseStorageServers( servers );
		this.openConnections = new HashMap<InetSocketAddress,ClientConnection>();
		this.pendingRequests = new HashMap<String,ArrayList<InetSocketAddress> >();
	}
	
	
	public SimpleClient( String host , int port ) throws UnknownHostException, FileNotFoundException, Exception {
		this.localhost = new InetSocketAddress( InetAddress.getByName(host), port );
		// The local file is read only when the remote fetch fails. Each reader starts a fresh
		// storageServers list, so servers parsed before a remote failure are discarded.
		if ( (!getConfiguration() ) && (!getLocalConfiguration() ) ) {
			throw new Exception("Cannot access remote or local configuration for DRLS/external gridtorrent repositories");
		}
		this.openConnections = new HashMap<InetSocketAddress,ClientConnection>();
		this.pendingRequests = new HashMap<String,ArrayList<InetSocketAddress> >();
	}
	
	public SimpleClient() throws UnknownHostException, FileNotFoundException, Exception {
		// Uses the loopback address and port 48620 for the local server.
		this("127.0.0.1", 48620 );
	}
	
	
	/**
	 * Enable various GSI security features
	 * 
	 * @param authentication
	 * @param integrity
	 * @param encryption
	 * @return false in case of an error
	 */
	public boolean enableGSI( boolean authentication, boolean integrity, boolean encryption ) {
		// With every feature off, GridSecurity is not initialized and the flags keep their current
		// values.
		if ( ( authentication == false ) && ( integrity == false ) && ( encryption == false ) ) {
			return true;
		}
		
		// On a failed initialization the flags are left unchanged, so later connections keep the
		// previous security settings.
		if ( !GridSecurity.initialize() ) {
			return false;
		}
		
		this.authentication = authentication;
		this.integrity = integrity;
		this.encryption = encryption;
		
		return true;
	}
	
	
	/**
	 * The URL is CONF_URL followed directly by CONF_FILENAME, so CONF_URL needs its trailing
	 * slash.
	 */
	private String httpGetList() throws HttpException, IOException {
		 HttpClient client = new HttpClient();
		 GetMethod method = new GetMethod( CONF_URL+CONF_FILENAME );
		 // The retry handler retries up to 3 times; the false argument turns off retrying a
		 // request that was already fully sent.
		 method.getParams().setParameter( HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
		 logger.trace( "Retrieving list of servers in the SYDAVO storage overlay from "+method.getQueryString() );
		 int statusCode = client.executeMethod(method);
		 // A non-200 status is only logged; the body is still returned and parsed as if it were
		 // the configuration.
		 if (statusCode != HttpStatus.SC_OK) {
			 logger.error( "Method failed: " + method.getStatusLine());
		 }
		 String response = method.getResponseBodyAsString();
		 logger.trace( "Server responded with the list: " + response );
		 method.releaseConnection();
		 return response;
	}
	
	
	/**
	 * A null array or an entry parseUrl rejects throws inside the try, so the method returns false
	 * and keeps only the servers added before that point.
	 */
	private boolean parseStorageServers( String[] servers ) {
		this.storageServers = new ArrayList<InetSocketAddress>();
		try {
			InetSocketAddress sockaddr;
			for (int i=0 ; i<servers.length ; i++ ) {
				// Each entry is trimmed, so a line such as "a:1; b:2" yields the two addresses a:1
				// and b:2.
				sockaddr = ClientShell.parseUrl( servers[i].trim() );
				this.storageServers.add( sockaddr );
				logger.info("Added server "+sockaddr.getHostName()+":"+sockaddr.getPort());
			}
		} catch ( Exception e ) {
			logger.error( e );
			return false;
		}
		return true;
	}
	
	
	private boolean getConfiguration() {
		this.storageServers = new ArrayList<InetSocketAddress>();
		try {
			String response = httpGetList();
			// A response with a single line makes tokens[1] throw, which the catch turns into
			// false; trimming line one also drops a trailing carriage return.
			String tokens[] = response.split("\n");
			// 1st line contains DRLS endpoint
			this.rlsurl = tokens[0].trim();
			logger.info("Got drls endpoint "+this.rlsurl);
			// 2nd line contains storage servers
			return parseStorageServers( tokens[1].split(";") );
		} catch ( Exception e ) {
			logger.error( e );
			return false;
		}
	}
	
	
	private boolean getLocalConfiguration() throws FileNotFoundException {
		this.storageServers = new ArrayList<InetSocketAddress>();
		try {
			// The path is relative to the working directory. A missing file throws inside the try
			// and also yields false, as does a missing second line, since l is then null.
			BufferedReader br = new BufferedReader( new FileReader("etc/"+CONF_FILENAME) );
			// 1st line contains DRLS endpoint
			String l = br.readLine();
			if ( l == null ) {
				return false;
			}
			this.rlsurl = l.trim();
			logger.info("Got drls endpoint "+this.rlsurl);
			// 2nd line contains storage servers
			l = br.readLine();
			return parseStorageServers( l.split(";") );
		} catch ( Exception e ) {
			logger.error( e );
			return false;
		}
	}
	
	
	private ClientConnection getClientConnection( InetSocketAddress ipaddr ) throws IOException {
		ClientConnection clientCon;
		// A new connection that fails to connect is not cached, so the next call tries again from
		// scratch.
		if ( !openConnections.containsKey(ipaddr) ) {
			clientCon = new ClientConnection( this.authentication, this.integrity, this.encryption );
			if ( !clientCon.connect(ipaddr) ) {
				return null;
			}
			openConnections.put(ipaddr, clientCon);
		} else {
			clientCon = openConnections.get(ipaddr);
			// A cached socket that is closed or never connected is replaced; if the replacement
			// cannot connect, null is returned and the stale entry stays in the map.
			if ( !(clientCon.getSocket().isConnected()) || clientCon.getSocket().isClosed() ) {
				clientCon = new ClientConnection( this.authentication, this.integrity, this.encryption );
				if ( !clientCon.connect(ipaddr) ) {
					return null;
				}
				openConnections.put(ipaddr, clientCon);
			}
		}
		return clientCon;
	}
	
	/**
	 * Sends msg over the cached connection to ipaddr. One that the server closed since the last
	 * command fails its exchange and is closed by it; msg then goes once more over a new one.
	 */
	private ControlResult sendCommand( InetSocketAddress ipaddr, ControlMessage msg ) throws IOException {
		// Checked before the call, because getClientConnection adds the address to the cache; the
		// resend happens only when the first attempt used a connection that was already cached.
		boolean cached = openConnections.containsKey(ipaddr);
		ControlResult res = this.getClientConnection( ipaddr ).sendCommand( msg );
		if ( res == null && cached ) {
			res = this.getClientConnection( ipaddr ).sendCommand( msg );
		}
		return res;
	}
	
	
	public boolean clearPendingRequests( String uid ) {
		// Returns true only if the uid had an entry.
		if (this.pendingRequests.remove(uid) != null) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Two phases: the local server seeds by filename, then each storage server in turn is asked to
	 * fetch by uid. The first failure returns false and leaves servers already started running
	 * with no pending entry; the uid is recorded only when every server succeeds.
	 */
	public boolean uploadFile( String filename , String uid) {
		// inject in the local gridtorrent server
		try {
			ControlMessage seedmsg = new ControlMessage();
			seedmsg.start(filename,this.rlsurl);
			logger.info( "Starting local seed for file with filename="+filename );
			ControlResult res = this.sendCommand( this.localhost, seedmsg );
			if ( res == null || res.getResultCode() != MessageCode.OK ) {
				logger.error( "Error starting local seed ="+res );
				return false;
			}
		} catch ( IOException e ) { 
			logger.error("Error starting local seed: "+e);
			return false;
		}
		// start leeching on each storage server
		try {
			logger.info( "Starting leeching for file with UID="+uid );
			for ( InetSocketAddress host : this.storageServers ) {
				logger.info("Uploading file (uid,rls,remote_host)=("+uid+","
						+this.rlsurl+","+host+")" );
				ControlMessage leechmsg = new ControlMessage();
				leechmsg.start(uid,this.rlsurl);
				ControlResult res = this.sendCommand( host, leechmsg );
				if ( res == null || res.getResultCode() != MessageCode.OK) {
					logger.error( "Error starting local seed ="+res );
					return false;
				}
			}
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return false;
		}
		// save list of pending uploads
		this.pendingRequests.put(uid,this.storageServers);
		return true;
	}
	
	
	public int startRemoteDownload( String uid ) {
		// Only servers that answer OK are collected, and this list becomes the pending entry.
		ArrayList<InetSocketAddress> ok_servers = new ArrayList<InetSocketAddress>();
		try {
			logger.info( "Starting remote leechers for file with UID="+uid );
			// Every start message is sent before any result is read, so the servers begin work
			// together rather than one after another.
			for ( InetSocketAddress host : this.storageServers ) {
				logger.info("Uploading file (uid,rls,remote_host)=("+uid+","
						+this.rlsurl+","+host+")" );
				ClientConnection conn = this.getClientConnection(host);
				ControlMessage leechmsg = new ControlMessage();
				leechmsg.start(uid,this.rlsurl);
				conn.sendCommandAsync( leechmsg );			
			}
			// Results are read in the same order as the sends, from the same cached connections,
			// because getClientConnection returns the map entry while its socket stays open.
			// Example: three servers, one answering an error, gives a return of 2 with those two
			// servers pending. With no servers, 0 is returned and getPercent later returns -1.
			for ( InetSocketAddress host : this.storageServers ) {
				ClientConnection conn = this.getClientConnection(host);
				ControlResult res = conn.recvResultAsync();
				if ( res == null || res.getResultCode() != MessageCode.OK) {
					logger.error( "Upload start error (uid,rls,remote_host)=("+uid+","
							+this.rlsurl+","+host+")" );
				} else {
					logger.debug( "Upload started OK (uid,rls,remote_host)=("+uid+","
							+this.rlsurl+","+host+")"  );
					ok_servers.add(host);
				}
			}
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return -1;
		}
		// save list of pending uploads
		this.pendingRequests.put(uid,ok_servers);
		return ok_servers.size();
	}
	
	
	/**
	 * Only the local server is told to fetch; the pending entry is just the local endpoint, so
	 * getPercent then reports local progress alone.
	 */
	public boolean downloadFile( String uid ) {
		try {
			ControlMessage leechmsg = new ControlMessage();
			leechmsg.start(uid,this.rlsurl);
			logger.info( "Starting local leecher for file with UID="+uid );
			ControlResult res = this.sendCommand( this.localhost, leechmsg );
			if ( res == null || res.getResultCode() != MessageCode.OK ) {
				logger.error( "Error starting local leecher ="+res );
				return false;
			}
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return false;
		}
		//save pending upload
		ArrayList<InetSocketAddress> tmplist = new ArrayList<InetSocketAddress>();
		tmplist.add(this.localhost);
		this.pendingRequests.put(uid,tmplist);
		return true;
	}
	
	
	public boolean stopSharing( String uid ) {
		try {
			ControlMessage seedmsg = new ControlMessage();
			// Only the local server is told to stop; the remote servers are not contacted.
			seedmsg.stop(uid);
			logger.info( "Stop sharing local file with UID="+uid );
			ControlResult res = this.sendCommand( this.localhost, seedmsg );
			if ( res != null && res.getResultCode() == MessageCode.OK ) {
				return true;
			}
			logger.error( "Error while stop sharing local file ="+res );
			return false;
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return false;
		}
	}
	
	
	/**
	 * Delete the specific local file copy
	 * -- does not delete any other replica --
	 * @param filename
	 * @return success value
	 */
	public boolean deleteFile( String filename ) {
		try {
			ControlMessage deletemsg = new ControlMessage();
			deletemsg.delete( filename );
			logger.info( "Delete local file with filename="+filename );
			ControlResult res = this.sendCommand( this.localhost, deletemsg );
			if ( res != null && res.getResultCode() == MessageCode.OK ) {
				return true;
			}
			logger.error( "Error while deleting local file ="+res );
			return false;
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return false;
		}
	}
	
	
	public int getPercent( String uid ) {
		//get active storage servers 
		ArrayList<InetSocketAddress> hostlist = this.pendingRequests.get( uid );
		// An unknown uid or an empty host list returns -1 before the division by size.
		if ( hostlist == null || hostlist.isEmpty() ) {
			return -1;
		}
		int percent = 0;
		int size = hostlist.size();
		logger.info("Quering percent status for file with UID="+uid );
		try {
			for ( InetSocketAddress host : hostlist ) {
				logger.info("Quering server "+host+" percent status for file with UID="+uid );
				ControlMessage msg = new ControlMessage();
				msg.percent(uid);
				ControlResult res = this.sendCommand( host, msg );
				// Any host that gives no result or reports -1 makes the whole query -1, discarding
				// the progress already summed.
				if ( res == null || res.getResultInteger() == -1 ) {
					logger.error( "Error quering remote server ="+res );
					return -1;
				}
				int tmp = res.getResultInteger();
				logger.info("Server "+host+" downloaded "+tmp+"% percent for file with UID="+uid );
				percent += tmp; 
			}
		} catch ( IOException e ) { 
			logger.error("Error starting remote leech: "+e);
			return -1;
		}
		// Integer division truncates. Example: two hosts at 40 and 81 give 121/2 = 60.
		return percent/size;
	}
	
	
	public static void main(String[] args) {
		try {
			// Load log4j configuration from file, or else from the bundled resource
            String DEFAULT_LOG4J_FILE = "etc/log4j.properties";
            String RESOURCE_LOG4J_PROPERTY_FILE = "/etc/log4j.properties";
            File f = new File(DEFAULT_LOG4J_FILE);
            // A file on disk takes precedence over the resource bundled with the classes.
            if (f.exists()) {
                System.out.println("Loading logging (log4j) properties from " + DEFAULT_LOG4J_FILE );
                PropertyConfigurator.configure(DEFAULT_LOG4J_FILE);
            } else {
                System.out.println("Loading logging (log4j) properties from resource " + RESOURCE_LOG4J_PROPERTY_FILE);
                java.util.Properties prop = new java.util.Properties();
                prop.load(((SimpleClient.class).getResourceAsStream(RESOURCE_LOG4J_PROPERTY_FILE)));
                PropertyConfigurator.configure(prop);
            }
			String filename = "dummy.avi";
			// The uid is the MD5 hash of the file contents. uploadFile seeds locally by filename
			// but asks the remote servers for the uid.
			String uid = GTAttributes.hashFileContents(new File("data/" + filename), "MD5");
            SimpleClient sc = new SimpleClient( "node4.storage-overlay.example", 48620);
			sc.enableGSI(false, false, false );
			System.out.println("Uploading file "+ filename + " with UID="+uid+" to storage overlay");
			// Times are in whole seconds, so a phase that finishes in under a second reports 0.
			long timeStart = System.currentTimeMillis() / 1000;
			sc.uploadFile( filename, uid );
			long timeStop = System.currentTimeMillis() / 1000;
	        System.out.println("File upload started in "+(timeStop-timeStart)+" sec");
	        int p = 0;
	        // Polls every 5 seconds until the average reaches 100 or an error gives a negative
	        // value; an interrupt also ends polling, and p is then judged as it stands.
	        while (true) {
	        	try {
	        		Thread.sleep(5000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        		break;
	        	}
	    		p = sc.getPercent(uid);
	        	System.out.println("Upload percent "+ p + "%");
	        	if ( p >= 100 || p < 0 ) {
	        		break;
	        	}
	    	}
	        // Forgets the storage servers so they are not polled during the download phase.
	        sc.clearPendingRequests(uid);
			timeStop = System.currentTimeMillis() / 1000;
			if ( p >= 100 ) {
				logger.info("File " + filename + " with UID="+uid+" uploaded to the storage overlay in "+(timeStop-timeStart)+" sec"); 
			} else {
				logger.info("Error uploading file " + filename + " with UID="+uid+" uploaded to the storage overlay"); 
				System.exit(1);
			}
	        // Stopping and deleting the local copy means the download that follows has to fetch
	        // the file back from the overlay.
	        sc.stopSharing(uid);
	        sc.deleteFile(filename);
	        Thread.sleep( 5000 );
	        p =0;
			timeStart = System.currentTimeMillis() / 1000;
	        System.out.println("Downloading file with UID="+uid+" to storage overlay");
	        // The result is not checked. A failed start records no pending entry, so the first
	        // getPercent returns -1 and the loop ends on the error branch.
	        sc.downloadFile(uid);
			while (true) {
	        	try {
	        		Thread.sleep(5000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        		break;
	        	}
	    		p = sc.getPercent(uid);
	        	System.out.println("Download percent "+ p + "%");
	        	if ( p >= 100 || p < 0 ) {
	        		break;
	        	}
	    	}
	        sc.clearPendingRequests(uid);
			timeStop = System.currentTimeMillis() / 1000;
			if ( p >= 100 ) {
				logger.info("File " + filename + " with UID="+uid+" downloaded from storage overlay in "+(timeStop-timeStart)+" sec"); 
			} else {
				logger.info("Error downloading file " + filename + " with UID="+uid+" uploaded to the storage overlay"); 
				System.exit(1);
			}
		} catch ( Exception e ) {
			System.err.println(e);
			e.printStackTrace();
		}
	}
	
	
}
