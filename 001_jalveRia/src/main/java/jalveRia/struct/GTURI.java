package jalveRia.struct;

import org.apache.log4j.Logger;

public class GTURI {
	
	private static Logger logger = Logger.getLogger(GTURI.class);
	private static String localhost=""; // The ip/hostname where this gt is running.
	private static int localport=0;     // The port where GT listens for client connections
	
	 // Port numbers of accessing servers, local or remote
	public static final int GRIDTORRENT_DEFAULT_PORT     = 8881;
	public static final int GSIFTP_DEFAULT_PORT   	  	 = 2811;
	/**
	 * GSIFTP and GridFTP share the same default port.
	 */
	public static final int GRIDFTP_DEFAULT_PORT		 = 2811;
	
	// Prefixes of remote accessing protocols
	public static final String GridTorrentPrefix     = "gtp://";
	public static final String GSIFTPPrefix          = "gsiftp://";
	public static final String GridFTPPrefix         = "gridftp://";
	
	public static final int GridTorrent = 0;
	public static final int GSIFTP  	= 1;
	public static final int GridFTP  	= 2;

	final static String LFN_PATTERN = "[[a-zA-Z0-9]|\\.|\\-|\\:|\\ ]";
	/**
	 * Host characters, a colon and zero or more digits; a bare colon also matches, and
	 * parseInt("") then throws, which the catch turns into null.
	 */
	final static String URL_PATTERN = "[[a-zA-Z0-9]|\\.|\\-]*:\\d*";
	final static String URL_PATTERN_NO_PORT = "[[a-zA-Z0-9]|\\.|\\-]*";
	final static String FULL_PATH_LFN_PATTERN = "[[a-zA-Z0-9]|\\/|\\-|\\_]*";
	
	String hostip = "";
	String   path = "";
	int	    port = -1;
	int protocol = -1;

	public GTURI(int protocol, String hostip, int port, String path) {
		this.protocol = protocol;
		this.hostip = hostip;
		this.port = port;
		this.path = path;
	}
	
	
	public static GTURI parseGTURI(String url) {
		String host ="";
		int port=-1;
		String path="";
		
		try {
	
			// Everything after the first '/' becomes the path, without its leading slash, and may
			// be empty.
			if (url.matches("^" + GTURI.GridTorrentPrefix + GTURI.URL_PATTERN + "/" + ".*" + "$")) {
			
				String tokens[] = (url.substring(GTURI.GridTorrentPrefix.length())).split("/", 2);
				String tokens2[] = tokens[0].split(":");
				host = tokens2[0];
				port = Integer.parseInt(tokens2[1]);
				path = tokens[1];
				return new GTURI(GTURI.GridTorrent,host,port,path);
			}
			else if (url.matches("^"+ GTURI.GridTorrentPrefix + GTURI.URL_PATTERN_NO_PORT + "/" + ".*" + "$")) {
				String tokens[] = (url.substring(GTURI.GridTorrentPrefix.length())).split("/", 2);
				host = tokens[0];
				port = GRIDTORRENT_DEFAULT_PORT;
				path = tokens[1];
				return new GTURI(GTURI.GridTorrent, host, port, path);
			}
			else if (url.matches("^"+ GTURI.GSIFTPPrefix  + GTURI.URL_PATTERN + "/" + ".*" + "$")) {
				String tokens[] = (url.substring(GTURI.GSIFTPPrefix.length())).split("/", 2);
				String tokens2[] = tokens[0].split(":");
				host = tokens2[0];
				port = Integer.parseInt(tokens2[1]);
				path = tokens[1];
				return new GTURI(GTURI.GSIFTP, host, port, path);
			}
			else if (url.matches("^"+ GTURI.GSIFTPPrefix  + GTURI.URL_PATTERN_NO_PORT + "/" + ".*" + "$")) {
				String tokens[] = (url.substring(GTURI.GSIFTPPrefix.length())).split("/", 2);
				host = tokens[0];
				port = GSIFTP_DEFAULT_PORT;
				path = tokens[1];
				return new GTURI(GTURI.GSIFTP, host, port, path);
			}
			else if (url.matches("^"+ GTURI.GridFTPPrefix  + GTURI.URL_PATTERN + "/" + ".*" + "$")) {
				String tokens[] = (url.substring(GTURI.GridFTPPrefix.length())).split("/", 2);
				String tokens2[] = tokens[0].split(":");
				host = tokens2[0];
				port = Integer.parseInt(tokens2[1]);
				path = tokens[1];
				return new GTURI(GTURI.GridFTP, host, port, path);
			}
			else if (url.matches("^"+ GTURI.GridFTPPrefix  + GTURI.URL_PATTERN_NO_PORT + "/" + ".*" + "$")) {
				String tokens[] = (url.substring(GTURI.GridFTPPrefix.length())).split("/", 2);
				host = tokens[0];
				port = GRIDFTP_DEFAULT_PORT;
				path = tokens[1];
				return new GTURI(GTURI.GridFTP, host, port, path);
			}
			else
				return null;
			
		} catch (Exception e) {
			// Parse failures, such as a port too large for an int, are logged and return null,
			// just like an unmatched string.
			logger.warn(e);
		}
		return null;
	}
	
	
	public String getHostIP()
	{ return hostip; }
	
	public int getPort()
	{ return port; }

	public String getPath()
	{ return path; }

	public int getProtocol()
	{ return protocol; }
	
	public String getProtocolPrefix()
	{ 
		switch (protocol) {
			case GTURI.GridTorrent: return GTURI.GridTorrentPrefix;
			case GTURI.GSIFTP: return GTURI.GSIFTPPrefix;
			case GTURI.GridFTP: return GTURI.GridFTPPrefix;
			default  : return "";
		}	
	}
	
	public String printProtocol() {
		switch (protocol) {
			case GTURI.GridTorrent: return "GridTorrent";
			case GTURI.GSIFTP: return "GSIFTP";
			case GTURI.GridFTP: return "GridFTP";
			default  : return "";
		}	
	}
	
	public String toString() {
		return new String(this.getProtocolPrefix()+this.getHostIP()+":"+this.getPort()+"/"+this.getPath());
	}
	
	public static void setLocalHostPort(String host, int port)  {
		localhost = host;
		localport = port;
	}

	public static String getLocalHostIP()  {
		return localhost;
	}	
	
	public static int getLocalPort()  {
		return localport;
	}

	public static String makePFN(String filepath)  {
		// An absolute path already supplies the slash after the port, and a relative one gets one
		// inserted, so both give a single '/'. An empty filepath throws
		// StringIndexOutOfBoundsException from charAt(0).
		if ( filepath.charAt(0)=='/' ) // It is already an absolute path
			return "gtp://"+localhost+":"+localport+filepath;
		return "gtp://"+localhost+":"+localport+"/"+filepath;
	}

	public static String makePFN(String filepath, String host, int port)  {
		if ( filepath.charAt(0)=='/' ) // It is already an absolute path
			return "gtp://"+host+":"+port+filepath;
		return "gtp://"+host+":"+port+"/"+filepath;
	}
	
	public static void main(String[] args)
	{
		String path1 = "C:\\Documents and Settings\\user\\track.mp3"; 
		
		GTURI uri = GTURI.parseGTURI("gtp://gridnode3.example:342423/dummy-8M");
		System.out.println(uri!=null?"OK "+uri:"NOT OK");
		
		uri = GTURI.parseGTURI("gridftp://gridnode3.example/tmp/dummy-8M");
		System.out.println(uri!=null?"OK "+uri:"NOT OK");

		uri = GTURI.parseGTURI("gsiftp://gridnode3.example/home/gtuser/gt-deployment/dummy-8M");
		System.out.println(uri!=null?"OK "+uri:"NOT OK");
	}
}
