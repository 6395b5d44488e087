/*
 * Talks to a remote replica location service through DataClient, where each file is one XML
 * metadata record stored under its uid and carrying the list of physical file names (PFNs) that
 * hold it. initializeSeed or initializeLeecher must run first: they reset the flags, open the
 * client in initConnection, read the current record with exists(), and then add this node's PFN to
 * the record and save it back. query() re-reads the record to list replicas, and close() removes
 * this node's PFN again. XMLManager converts between the XML text and GTAttributes, and rlsAttr
 * keeps the last record read or written.
 */
package jalveRia.rls;

import jalveRia.struct.GTURI;

import sydavo.client.DataClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.xml.rpc.ServiceException;

import org.apache.axis.types.URI;
import org.apache.log4j.Logger;

public class WSDRLS implements GTRLSClient
{
	private static Logger logger = Logger.getLogger(WSDRLS.class);
	public String DRLSBootNodeUrl;
	private String uid;
	private String pfn;
	private String path;
	/**
	 * lfnRegistered means a record exists for uid, and pairRegistered means that record's replica
	 * list already contains pfn; both are reset by each initialize call and by close().
	 */
	boolean pairRegistered;
	boolean lfnRegistered;
	private DataClient drls;
	private XMLManager xmlManager;
	private GTAttributes rlsAttr;
	private boolean isSeed;
	byte[] responseContent;
	/**
	 * Holds the last fetched record as an in-memory stream, so XMLManager can rewind it after
	 * schema validation and read it a second time.
	 */
	private ByteArrayInputStream drlsInputStream;
	
	
	/**
	 * If DataClient construction throws, the error is only printed and drls is left as it was, so
	 * callers check drls for null before going on.
	 */
	private void initConnection() 
	{
		try {
			drls = new DataClient(DRLSBootNodeUrl+"/wsrf/services/DataService",false);
		} catch (URI.MalformedURIException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		// A null schema file makes XMLManager load its schema from the classpath resource.
		xmlManager = new XMLManager(null, path);
	}
	
	/**
	 * Starts the leecher role with an empty pfn; pfn is then replaced inside exists() with one
	 * built from the record's lfn.
	 */
	public boolean initializeLeecher(String UID, String url, String path)  {
		pairRegistered = false;
		lfnRegistered = false;
		isSeed = false;
		this.DRLSBootNodeUrl = url;
		this.uid = UID;
		this.pfn = "";
		this.path = path;
		
		initConnection();
		if(drls == null) return false;
		
		// A leecher never creates a record, so it fails when the uid is unknown to the service.
		if(!exists()) return false;
		
		return registerLeecher();
	}
	
	/**
	 * Starts the seed role, keyed by the local file hash, with pfn built from the local lfn.
	 */
	public boolean initializeSeed(GTAttributes localAttr, String url, String path) 
	{
		pairRegistered = false;
		lfnRegistered = false;
		isSeed = true;
		this.DRLSBootNodeUrl = url;
		this.uid = localAttr.getFilehash();
		this.pfn = GTURI.makePFN(localAttr.getLfn());
		this.path = path;
		
		initConnection();
		if(drls == null) return false;
		
		// An existing record must agree with the local file; otherwise the local attributes become
		// the record that registerSeed will create.
		if(exists()) {
			if(!validate(localAttr))
				return false;
		} else {
			this.rlsAttr  = localAttr;
		}
		
		return registerSeed();
		
	}
	
	/* checks if the lfn exists in rls. If exists, update current rlsAttr.
	 * Otherwise the exists pfn must be the same with the current node's pfn
	 * 
	 */
	private boolean exists() {
		try {
			responseContent = drls.getData(uid).getBytes();
			if(responseContent == null) {
				return lfnRegistered;				
			}
			logger.trace( new String(responseContent) + "\nsize = " + responseContent.length );
			// Responses of five bytes or fewer are treated as no record, which leaves
			// lfnRegistered unchanged.
			if( responseContent.length > 5 ) {
				logger.debug("UID [" + uid + "] found in WSDRLS");
				lfnRegistered = true;
				drlsInputStream = new ByteArrayInputStream(responseContent);
				this.rlsAttr = xmlManager.deserialize(drlsInputStream);
				// pfn is rebuilt from the record's lfn, and pairRegistered is set only if that PFN
				// is already in the replica list.
				pfn = GTURI.makePFN(rlsAttr.getLfn());
				if(existsPFN(pfn, rlsAttr)) {
					pairRegistered = true;
					logger.debug("PFN [" + pfn + "] found in WSDRLS");
				}
			}else {
				logger.warn("UID [" + uid + "] not found in WSDRLS");				
			}
		} catch (IOException e) {
			logger.error("Unable to establish connection with WSDRLS",e);
		}
		return lfnRegistered;
	}
	
	public boolean existsPFN(String pfn, GTAttributes attr) {
		if(attr.getReplicas().contains(pfn))
			return true;
		return false;
	}
	
	
	/** verifies that the current local file corresponds to the drls xml file
	 * 
	 */
	private boolean validate(GTAttributes localAttr) {
		lfnRegistered = true;
		if(lfnRegistered == false)
			return false;
		
		if(this.rlsAttr.getFilesize() != localAttr.getFilesize())
			return false;
		if (this.rlsAttr.getFilehash().compareTo(localAttr.getFilehash()) != 0)
			return false;
		if (this.rlsAttr.getFilehashtype().compareTo(localAttr.getFilehashtype()) != 0)
			return false;
		if (this.rlsAttr.getPiecesize() != localAttr.getPiecesize())
			return false;
		if (this.rlsAttr.getPiecehashtype().compareTo(localAttr.getPiecehashtype()) != 0)
			return false;
		if (this.rlsAttr.getLfn().compareTo(localAttr.getLfn()) != 0)
			return false;
		
		// Piece hash lists must have the same length; hashes that differ at the same index are
		// only logged as partial pieces and do not fail the check.
		String rlsPieces[] = rlsAttr.getPieceshash();
		String localPieces[] = localAttr.getPieceshash();
		
		if(rlsPieces.length != localPieces.length)
			return false;
		
		for(int i = 0; i<rlsPieces.length; i++)
		{
			if(rlsPieces[i].compareTo(localPieces[i])!=0) {
				logger.warn("piece[" + i + "] is partially downloaded");
			}
		}
		
		return true;		
	}

	public ArrayList<String> update() throws IOException {
		return null;
	}

	/** returns a list of potential peers URLs that have the file described by this.uid
	 */
	public ArrayList<String> query() {
		// Returns null when the service gives no record, a response of five bytes or fewer, or an
		// IOException.
		ArrayList<String> list = null;
		
		logger.trace("Query for PFNs of the UID " + this.uid);
		
		try {			
			responseContent = drls.getData(uid).getBytes();
			if( responseContent != null ) {
				if( responseContent.length > 5 ) {
					lfnRegistered = true;
					drlsInputStream = new ByteArrayInputStream(responseContent);
					this.rlsAttr = xmlManager.deserialize(drlsInputStream);
					list = rlsAttr.getReplicas();
				}
			} else {
				logger.trace("UID " + uid + " doesn't exist!");
			}
		} catch (IOException e) {
			logger.error("Unable to get PFN list for " + uid, e);
		}
		
		return list;
	}

	private boolean  registerLeecher() {
		try
		{
			// Only reached after exists() succeeded, so rlsAttr holds the fetched record when pfn
			// is added below.
			if(lfnRegistered != true)
				return false;

			if(pairRegistered) {
				logger.debug("Our (UID,PFN)=(" + uid +"," + pfn + ") pair found in the RLS");
			} else {
				logger.debug("PFN " + pfn + " doesn't exists !");
				logger.debug("Adding (UID,PFN)=(" + uid +"," + pfn + ") mapping ");
				
				rlsAttr.addPFN(pfn);
				drls.saveData(xmlManager.serialize(rlsAttr), uid);
				logger.trace("Updated file info from RLS hash="+this.rlsAttr.getFilehash()+" size="+this.rlsAttr.getFilesize());
				
				pairRegistered = true;
			}

			return true;

		}
		catch (IOException e)
		{
			logger.error("Connect to Replica Location Service failed ",e);
			return false;
		}

	}

	private boolean registerSeed()
	{
		try
		{
			if(lfnRegistered) {
				if(pairRegistered) {
					logger.trace("Our (LFN,PFN)=(" + uid +"," + pfn + ") pair found in the WSDRLS");
				} else {
					// The record is fetched again just before adding pfn, so the write-back is
					// based on what the service holds now rather than on the copy read in
					// exists().
					drlsInputStream = new ByteArrayInputStream(drls.getData(uid).getBytes());
					this.rlsAttr = xmlManager.deserialize(drlsInputStream);
					logger.trace("PFN " + pfn + " doesn't exists !");
					logger.trace("Adding (LFN,PFN)=(" + uid +"," + pfn + ") mapping ");
					
					rlsAttr.addPFN(pfn);
					drls.saveData(xmlManager.serialize(rlsAttr), uid);
					pairRegistered = true;
				}
			}else {
				logger.trace("LFN " + uid + " doesn't exists !");
				logger.trace("Creating (LFN,PFN)=(" + uid +"," + pfn + ") mapping ");
				
				// Here rlsAttr is the local attributes set in initializeSeed, so the new record is
				// those attributes plus this node's PFN.
				rlsAttr.addPFN(pfn);
				drls.saveData(xmlManager.serialize(rlsAttr), uid);
				logger.trace("(LFN,PFN)=(" + uid +"," + pfn + ") registered");
				lfnRegistered = true;
				pairRegistered = true;
			}
			return true;
		}
		catch (IOException e)
		{
			logger.error("Connect to Replica Location Service failed ",e);
			return false;
		}		
	}

	/**
	 * Removes this node's PFN from the cached record and saves the whole record back; rlsAttr must
	 * have been set by a successful initialize call.
	 */
	public void close() {
		this.pairRegistered = false;
		this.lfnRegistered = false;
		this.isSeed = false;
		
		try
		{
			rlsAttr.deletePFN(pfn);
			drls.saveData(xmlManager.serialize(rlsAttr), uid);
		}
		catch (IOException e)
		{
			logger.error("Unable to delete (LFN,PFN)=(" + uid +","+pfn+")", e);
		}

	}
	
	public GTAttributes getGTAttrs()
	{
		return this.rlsAttr;
	}
	public String getUID() {
		return this.uid;
	}
	public String getPFN() {
		return this.pfn;
	}
	/**
	 * Builds sample attributes and prints their XML form, using etc/bt.xsd when that file exists.
	 */
	public static void main(String[] args) {
		XMLManager xmlManager = new XMLManager("etc/bt.xsd", "./");
		ArrayList<String> replicas = new ArrayList<String>();
		replicas.add("gsiftp://host1.project.example/bushinterview.mpg");
		replicas.add("gtp://host3.project.example/bushinterview.mpg");
		GTAttributes gt = new GTAttributes();
		gt.createAttributes("./","sample.mp3", "MD5", (4*65536), "SHA1", (new ArrayList<String>()));			
		System.out.println(xmlManager.serialize(gt));				
	}


}
