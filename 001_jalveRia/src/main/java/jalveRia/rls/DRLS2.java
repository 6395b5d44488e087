package jalveRia.rls;

import jalveRia.struct.GTURI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps one peer's entry in the DRLS: an XML description stored under the uid, and a list of PFNs
 * stored under the MD5 of the uid.
 */
public class DRLS2 implements GTRLSClient {
	private static Logger logger = Logger.getLogger(DRLS2.class);
	
	public String DRLSBootNodeUrl;	

	private String uid;				// UID of the the file (2nd "L" in "LFN"可以理解为文件的md5校验码)
	private String uidhash;			// hash of the UID
	private String pfn;				// physical filename 就是代表文件所存放的实际地址
	private String path;			

	boolean pfnRegistered; 			// true, if (uid,pfn) mapping is already registered in DRLS, false otherwise
	boolean uidRegistered; 			// true, if uid is already registered in DRLS, false otherwise

	private BribeLorClient2 drls; // java client to access the DRLS
	private XMLManager xmlManager;  // XMLManager to parse attributes
	private GTAttributes rlsAttr;   // attribute entity in the DRLS
	private boolean isSeed;    		// true is this class is used by a seed, it's false if it's used by a leecher
	private String responseContent;
	private ByteArrayInputStream drlsInputStream;

	private final int RLS_UID_PERIOD = 300;		// (s) lease time for the mapping (UID,XML) in DRLS
	private final int RLS_QUERY_PERIOD = 120;	// (s) min. time between 2 RLS queries
	long nextQuery = 0;							// earliest time for the next query
	long nextRegisterUID = 0; 					// latest time to refresh registration

	
	// create a connection with the DRLS server
	private void initConnection() throws IOException{
		try {	
	    	  // connect to DRLS server
			String[] remotehost = DRLSBootNodeUrl.substring(8).split(":");
			drls = new BribeLorClient2(remotehost[0],
					Integer.parseInt(remotehost[1]), 
					GTURI.getLocalHostIP());

			xmlManager = new XMLManager(null, path);
			// Both timers start now, so right after init a registered uid is neither queried for
			// 120 s nor re-put for 300 s. For example, init at t=1000 gives nextQuery=1120 and
			// nextRegisterUID=1300.
			long timeCurrent = System.currentTimeMillis()/1000; // current time (s)
			nextQuery = timeCurrent + RLS_QUERY_PERIOD; 
			nextRegisterUID = timeCurrent + RLS_UID_PERIOD;
		} catch(Exception e) {
			// any error appeared during initializing RLS connection
			// create a new exception and throw
			throw new IOException(e);
		}
	}

	// initialize the class according to the given file (its partial or full content)
	// return true if success
	public boolean initializeLeecher(String UID, String url, String path) throws IOException{
		pfnRegistered = false;
		uidRegistered = false;
		isSeed = false;
		
		DRLSBootNodeUrl = url;
		
		// UID check
		this.uid = UID;
		// An id failing the MD5 test stops here, before any connection is opened.
		if(!Util.isMD5Hash(uid)){
			logger.trace("UID=" + uid + " didn't passed the MD5 hash test");
			return false;
		}
		
		// PFN is set after downloading a new piece
		pfn = ""; 
		this.path = path; // used while generating attributes from UA

		// The XML is read and written under uid itself, while the PFN list uses uidhash as its
		// key.
		try {
			// Hash of the uid is used as the key to access the RLS 
			uidhash = Util.hashvalue(uid,"MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.trace(e);
			return false;
		} 
		logger.debug("new leecher with UID [" + uid + "] uidhash [" +
				uidhash + "] PFN [" + pfn + "] path [" + path + "]");
		
		// Must follow the path assignment, since the XMLManager built here takes path. Must also
		// precede existsUID, which needs drls and xmlManager.
		initConnection();

		if(existsUID()){  	// the UID exists in the RLS
			// A leecher takes its PFN from the LFN recorded in the DRLS, not from local data.
			pfn = GTURI.makePFN(rlsAttr.getLfn());
			xmlManager.serialize(rlsAttr);
		}else{  			// that UID doesn't exist in RLs
			return false;	// we can't create a file on the fly for the leecher
		}
		return true;
	}
	
	// initialize the class according to the given file (its partial or full content)
	// return true if success
	// localAttr: file attributes parsed from user app
	public boolean initializeSeed(GTAttributes localAttr, String url, String path) throws IOException{
		pfnRegistered = false;
		uidRegistered = false;
		isSeed = true;
		
		DRLSBootNodeUrl = url;

		// UID check
		uid = localAttr.getFilehash();
		if(!Util.isMD5Hash(uid)){
			logger.trace("UID=" + uid + " didn't passed the MD5 hash test");
			return false;
		}

		pfn = GTURI.makePFN(localAttr.getLfn());
		this.path = path; 

		try {
			// Hash of the uid is used as the key to access the RLS 
			uidhash = Util.hashvalue(uid, "MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.trace(e);
			return false;
		} 
		logger.debug("new seed with UID [" + uid + "] uidhash [" +
				uidhash + "] PFN [" + pfn + "] path [" + path + "]");
		
		initConnection();

		if(existsUID()){  	// the UID exists in the RLS
			// An existing entry must match the local file, otherwise the seed is not registered.
			if(!validate(localAttr)){
				return false;
			}
		}else{  			// that UID doesn't exist in the RLS
			// A new uid is published with the local attributes, and registerUID adds our PFN to
			// its replicas.
			rlsAttr = localAttr;
			return registerUID();		
		}
		return true;
	}

	// check if the given UID exists in the DRLS
	// set uidRegistered accordingly
	// return true if the given UID exists in the DRLS, false otherwise
	private boolean existsUID() throws IOException{
		// Cleared first so that a null reply, or XML that doesn't deserialize, leaves the uid
		// reported as unregistered.
		uidRegistered = false;

		responseContent = drls.get(uid);
		if(responseContent != null){
			drlsInputStream = new ByteArrayInputStream(responseContent.getBytes());
			rlsAttr = xmlManager.deserialize(drlsInputStream);
			if (rlsAttr != null)
				uidRegistered = true;
		}
		
		if(uidRegistered){
			logger.warn("UID [" + uid + "] found in DRLS");
			return true;
		}else{
			logger.warn("UID [" + uid + "] not found in DRLS");
			return false;
		}
	}

	// check if our pfn exists for the uid in the DRLS
	// set pfnRegistered accordingly
	// return true if the PFN exists in the DRLS, false otherwise
	private boolean existsPFN() throws IOException{
		// This method only raises pfnRegistered and never clears it.
		ArrayList<String> urls = drls.getlist(uidhash);
	
		//    !! ArrayList.contains() uses equals() to compare the elements
		if(urls != null && urls.contains(pfn)){
			pfnRegistered = true;
			logger.debug("PFN [" + pfn + "] found in DRLS");
			return true;
		}else
			return false;
	}
	
	// compare GTAttributes parsed from XML file and GTAttributes parsed from .torrent
	// or DRLS's entry, print warnings if they differ
	private boolean validate(GTAttributes localAttr){
		// Scalar attributes must match exactly, and any mismatch rejects. Differing piece hashes
		// are only logged because the DRLS copy may be incomplete, but a different piece count
		// rejects without a log.
		if(!uidRegistered){
			return false;
		}
		
		// compare file size
		if(rlsAttr.getFilesize() != localAttr.getFilesize()){
			logger.warn("RLS and local file size differ");
			return false;
		}
		// compare file hash value
		if(rlsAttr.getFilehash().compareTo(localAttr.getFilehash()) != 0){
			logger.warn("RLS and local file hash differ");
			return false;
		}
		// compare file hash type
		if(rlsAttr.getFilehashtype().compareTo(localAttr.getFilehashtype()) != 0){
			logger.warn("RLS and local file hash type differ");
			return false;		
		}
		// compare piece size
		if(rlsAttr.getPiecesize() != localAttr.getPiecesize()){
			logger.warn("RLS and local piece size differ");
			return false;
		}
		// compare piece hash type
		if(rlsAttr.getPiecehashtype().compareTo(localAttr.getPiecehashtype()) != 0){
			logger.warn("RLS and local piece hash type differ");
			return false;
		}
		// compare LFN
		if(rlsAttr.getLfn().compareTo(localAttr.getLfn()) != 0){
			logger.warn("RLS and local LFN differ");
			return false;
		}
		
		// compare piece hash values
		String[] rlsPieces = rlsAttr.getPieceshash();
		String[] localPieces = localAttr.getPieceshash();

		if(rlsPieces.length != localPieces.length)
			return false;
		
		for(int i=0; i<rlsPieces.length; i++){ // DRLS does not have to be complete
			if(rlsPieces[i].compareTo(localPieces[i])!=0){
				logger.warn("piece[" + i + "] is partially downloaded");
			}
		}
		return true;
	}
	
	// query DRLS about PFNs of the given uid
	// store received URLs containing PFNs in ArrayList<String>
	// return ArrayList<String> or null, if the reqTime condition is not fulfilled
	public ArrayList<String> query() throws IOException{
		logger.trace("Query for PFNs of the UID " + uid + " using the key " + uidhash);
		long timeCurrent = System.currentTimeMillis()/1000; // current time (s)
		// Throttled only once the uid is registered. For example, with nextQuery=1120 a call at
		// 1100 returns null, while a call at 1120 goes out and moves nextQuery to 1240.
		if(uidRegistered && nextQuery > timeCurrent){
			return null;
		}else{	
			nextQuery = timeCurrent + RLS_QUERY_PERIOD; // set new query time
		}
		ArrayList<String> urls = drls.getlist(uidhash);

		//    !! ArrayList.contains() uses equals() to compare the elements
		if(urls != null && urls.contains(pfn)){
			pfnRegistered = true;
			logger.debug("PFN [" + pfn + "] found in DRLS");
			urls.remove(pfn);
		}
		return urls;
	}

	// update the DRLS entry for the given uid
	// send the difference between Peer's local URLs and RLS's URLs 
	// store received URLs containing PFNs in ArrayList<String>
	// return PFNs if success, null if failure
	public ArrayList<String> update() throws IOException{
		ArrayList<String> updateList = null;
		
		// update the mapping (uid,pfnList) in DRLS
		if(!pfnRegistered){	// our peer is not registered in RLS for this UID, update
			updateList = new ArrayList<String>();
			logger.debug("Local PFN is not in the DRLS, updating");
			updateList.add("+" + pfn);
			// send updates
			logger.trace("Sending updates");
			updateList = drls.updateList(uidhash, updateList);	// receive the PFNs listed before
			logger.trace("Updates sent");
		}
		return updateList;
	}
	
	// return true if the given peer is reachable, false otherwise
	private boolean checkPeer(String host){
		InetAddress addr;
		// a literal IP address is only checked for its format, a host name is resolved
		try {
			addr = InetAddress.getByName(host);
			// Waits up to 5000 ms; unresolved names and I/O errors both count as unreachable.
			if(addr.isReachable(5000)){
				logger.debug("Peer " + host + " is reachable");
				return true;
			}
		} catch (UnknownHostException e) {
			logger.debug("Unable to resolve peer " + host);
		} catch (IOException e) {
			logger.debug("Error trying to reach peer " + host);
		}
		logger.debug("Peer " + host + " is not reachable");
		return false;
	}
	
	// register our leecher in DRLS 
	private boolean registerLeecher() throws IOException{
		if(!uidRegistered){
			// uid is not registered, nothing to do
			return false;
		}
		
		if(existsPFN()){  
			logger.debug("Our (UID,PFN)=(" + uid + "," + pfn + ") pair found in the RLS");
		}else{ //  (uid,urls) mapping not registered in the RLS
			logger.debug("Adding PFN " + pfn + " to DRLS");
			drls.update(uidhash, "+" + pfn);	// (uid,pfn)
			logger.debug("Added (UID,PFN)=(" + uid + "," +
					pfn + ") mapping ");
			pfnRegistered = true;
		}
		return true;
	}
	
	public boolean registerUID() throws IOException{
		long timeCurrent = System.currentTimeMillis()/1000; // current time (s)
		// The put is repeated at most every 300 s to refresh the lease on the (uid,XML) entry, and
		// it always goes out while the uid is unregistered.
		if(uidRegistered && nextRegisterUID > timeCurrent){
			// uid is already registered
			return true;
		}else{
			nextRegisterUID = timeCurrent + RLS_UID_PERIOD; // set new periodic registration time
		}
					
		// register the file
		logger.trace("Adding UID [" + uid + "] to DRLS");
		// addPFN skips duplicates, so repeated refreshes don't grow the replica list.
		rlsAttr.addPFN(pfn);
		drls.put(uid, xmlManager.serialize(rlsAttr));
		logger.trace("Added (UID,XML)=(" + uid + ",XML) mapping ");
		uidRegistered = true;

		return true;
	}
	
	// remove (uid,pfn) mapping from DRLS
	public void close(){
		// Flags are cleared before the network call, so the object reads as unregistered even if
		// the removal fails. Failures are logged, not thrown.
		pfnRegistered = false;
		uidRegistered = false;
		isSeed = false;
		try {
			// we don't remove (uid,xml) entry describing the file
			// it's with a lease
			drls.update(uidhash,"-" + pfn);
			logger.trace("Removed (UID,PFN)=(" + uid + "," + pfn + ") mapping ");
		} catch (IOException e) {
			logger.error("Unable to delete (UID,PFN)=(" + uid + "," + pfn + ")", e);
		}
	}
	
	public GTAttributes getGTAttrs(){
		return this.rlsAttr;
	}

	public String getUID(){
		return uid;
	}
	
	public String getPFN(){
		return pfn;
	}
	
	
	// main method
	public static void main (String[]args){
		// matches() needs the whole string to fit and the class matches a single character, so
		// this prints "not match".
		if("dummmds".matches("[A-Za-z0-9]")){
			System.out.println("match");;
		}else{
			System.out.println("not match");
		}

	}


}
