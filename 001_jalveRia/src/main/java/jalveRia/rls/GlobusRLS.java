/*
 * Registers this peer in a Globus Replica Location Service catalogue for one logical file name
 * (LFN), mapped to this peer's physical file name (PFN), either as a seed that publishes a file or
 * as a leecher that fetches one. Each initialize method resets the flags and stores the LFN and
 * the PFN derived from it. It then opens the connection with host credentials and makes sure the
 * size, hash and piecesize attribute definitions exist before checking the catalogue and
 * registering the mapping. query lists the PFNs mapped to the LFN, and close removes this peer's
 * mapping. rls and lrc are set only by initConnection, so an initialize method must run before
 * query or close.
 */
package jalveRia.rls;

import jalveRia.gsi.GridSecurity;
import jalveRia.struct.GTURI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.globus.replica.rls.RLSAttribute;
import org.globus.replica.rls.RLSClient;
import org.globus.replica.rls.RLSException;
import org.globus.replica.rls.RLSString2;

public class GlobusRLS implements GTRLSClient {

	private static Logger logger = Logger.getLogger(GlobusRLS.class);
	/**
	 * Set by either initialize method before initConnection reads it to open the connection.
	 */
	public String RlsServerUrl;
	private String path;

	private String lfn;

	private String pfn;

	/**
	 * Set by exists, query and the register methods when the catalogue shows the LFN or the
	 * LFN-PFN pair; cleared by both initialize methods and by close.
	 */
	boolean pairRegistered;
	boolean lfnRegistered;

	private RLSClient rls;

	/**
	 * Local replica catalogue handle taken from rls; every lookup, attribute call and mapping
	 * change goes through it.
	 */
	private RLSClient.LRC lrc;

	/**
	 * For a seed, the caller's attributes; for a leecher, null until registerLeecher builds it
	 * from catalogue values, so getUID and getGTAttrs need a successful initialize first.
	 */
	private GTAttributes gtAttr;

	private boolean isSeed;

	/**
	 * Returns true or throws an IOException that wraps the RLSException as its cause.
	 */
	private boolean initConnection() throws IOException {
		try {
			// The host certificate and key are installed through the static call before the client
			// is built, so the new connection uses them.
			RLSClient.Certificate(GridSecurity.getHostCert(), GridSecurity.getHostKey());
			rls = new RLSClient(RlsServerUrl);
			lrc = rls.getLRC();
		} catch (RLSException rlse) {
			throw new IOException("Connect to Replica Location Service failed ",
					rlse);
		}
		return true;
	}

	/**
	 * Initialize a peer that wants to download a Grid object
	 * 
	 * @param LFN
	 * @param url
	 * @param path
	 *            prefix path of the Grid object relative to the base directory
	 *            of the local Grid storage
	 * @return <code>true</code> on successful initialization
	 * @throws IOException
	 */
	public boolean initializeLeecher(String LFN, String url, String path)
			throws IOException {
		// Flags are reset so that an instance reused for a second file does not keep the first
		// file's state.
		pairRegistered = false;
		lfnRegistered = false;
		isSeed = false;
		RlsServerUrl = url;
		lfn = LFN;
		pfn = GTURI.makePFN(LFN);
		this.path = path;
		if (!initConnection())
			return false;
		if (!initAttributes())
			return false;
		// A leecher needs an LFN that a seed has already published; when the LFN is absent, false
		// comes back and no mapping is added.
		if (!exists())
			return false;
		return registerLeecher();
	}

	/**
	 * Inialize a Seed that wants to upload a Grid Object
	 * 
	 * @param attr
	 *            the Grid attributes of the object to be uploaded
	 * @param url
	 *            the url of the Replica Location Service
	 * @param path
	 *            the prefix path of the Grid object in the Grid Storage
	 * @return <code>true</code> on successful initialization
	 * @throws IOException
	 */
	public boolean initializeSeed(GTAttributes attr, String url, String path)
			throws IOException {
		pairRegistered = false;
		lfnRegistered = false;
		isSeed = true;
		RlsServerUrl = url;
		lfn = attr.getLfn();
		pfn = GTURI.makePFN(attr.getLfn());
		gtAttr = attr;
		this.path = path;
		if (!initConnection()) {
			return false;
		}
		if (!initAttributes()) {
			return false;
		}
		if (exists() && !validate()) { // an existing lfn must match our attributes
			return false;
		}
		return registerSeed();
	}

	/**
	 * Each definition is created in its own try block, so an RLSException with return code 22 on
	 * one does not skip the rest. Any other code aborts with an IOException, and the later
	 * definitions are then not attempted. It returns true or throws.
	 */
	private boolean initAttributes() throws IOException {
		logger.trace("Initializing RLS attributes");
		try {

			logger.trace("Going into LFN attributes");
			// create an attribute definition for LFN objects
			lrc.attributeCreate("size", 0,
					1);
		} catch (RLSException rlse) {
			if (rlse.GetRC() != 22) {
				throw new IOException("RLS attribute size failed to initialize ", rlse);
			}
		}
		logger.debug("RLS attribute LFN(size) initialized");
		try {
			// create an attribute definition for LFN objects
			logger.trace("Going into LFN attributes");
			lrc.attributeCreate("hash", 0,
					3);
		} catch (RLSException rlse) {
			if (rlse.GetRC() != 22) {
				throw new IOException("RLS attribute hash failed to initialize ", rlse);
			}
		}
		logger.debug("RLS attribute LFN(hash) initialized");
		try {
			// create an attribute definition for LFN objects
			logger.trace("Going into LFN attributes");
			lrc.attributeCreate("piecesize", 0,
					1);
		} catch (RLSException rlse) {
			if (rlse.GetRC() != 22) {
				throw new IOException("RLS attribute piecesize failed to initialize ", rlse);
			}
		}
		logger.debug("RLS attribute LFN(piecesize) initialized");
		return true;
	}

	/**
	 * Reads every stored piecesize value, and the last one wins. No values leave 0. The double is
	 * truncated to int, for example 262144.0 becomes 262144.
	 */
	private int getPieceLength() throws IOException {
		int piecesize = 0;
		try {
			ArrayList<RLSAttribute> attrList = 
                                lrc.attributeValueGet(lfn, "piecesize", 0);
			for (int i = 0; i < attrList.size(); i++) {
				RLSAttribute attr = attrList.get(i);
				piecesize = (int) attr.GetDoubleVal();
				logger.trace("LFN (" + lfn + ") piecesize is " + piecesize + ", RLSAttribute is (" + attr + ")");
			}
			return piecesize;
		} catch (RLSException e) {
			throw new IOException("RLS: Unable to retrieve LFN piecesize attribute ", e);
		}
	}

	/**
	 * Returns null when the LFN has no hash value; validate depends on that null.
	 */
	private String getFileHash() throws IOException {
		String filehash = null;
		try {
			ArrayList<RLSAttribute> attrList = 
                                lrc.attributeValueGet(lfn, "hash", 0);
			for (int i = 0; i < attrList.size(); i++) {
				RLSAttribute attr = attrList.get(i);
				filehash = attr.GetStrVal();
				logger.trace("LFN (" + lfn + ") hash is " + filehash + ", RLSAttribute is (" + attr + ")");
			}
			return filehash;
		} catch (RLSException e) {
			throw new IOException("RLS: Unable to retrieve LFN hash attribute ", e);
		}
	}

	/**
	 * Returns the raw double; registerLeecher casts it to long for GTAttributes.
	 */
	private double getSize() throws IOException {
		double lfnsize = 0;
		try {
			ArrayList<RLSAttribute> attrList = 
                                lrc.attributeValueGet(lfn, "size", 0);
			for (int i = 0; i < attrList.size(); i++) {
				RLSAttribute attr = attrList.get(i);
				lfnsize = attr.GetDoubleVal();
				logger.trace("LFN (" + lfn + ") size is " + lfnsize + ", RLSAttribute is (" + attr + ")");
			}
			return lfnsize;
		} catch (RLSException e) {
			throw new IOException("RLS: Unable to retrieve LFN size attribute ", e);
		}
	}

	/**
	 * Tries attributeAdd first and falls back to attributeModify only on return code 22.
	 * setFileHash and setPieceLength follow the same pattern. Any other failure becomes an
	 * IOException that carries only the message.
	 */
	private void setSize(long lfnsize) throws IOException {
		logger.trace("Setting LFN (" + lfn + ") size attribute to " + lfnsize);
		try {
			lrc.attributeAdd(lfn, new RLSAttribute(
							"size", 0, lfnsize));
		} catch (RLSException e) {
			if (e.GetRC() == 22) {
				// If the attribute already exists modify it
				try {
					lrc.attributeModify(lfn, new RLSAttribute(
									"size", 0, lfnsize));
				} catch (RLSException e1) {
					throw new IOException("Unable to set LFN size attribute "
							+ e1.getMessage());
				}
			} else {
				throw new IOException("Unable to set LFN size attribute "
						+ e.getMessage());
			}
		}
	}

	private void setFileHash(String filehash) throws IOException {
		logger.trace("Setting LFN (" + lfn + ") hash attribute to " + filehash);
		try {
			lrc.attributeAdd(lfn, new RLSAttribute(
							"hash", 0, filehash));
		} catch (RLSException e) {
			if (e.GetRC() == 22) {
				// If the attribute already exists modify it
				try {
					lrc.attributeModify(lfn, new RLSAttribute(
                                                "hash", 0, filehash));
				} catch (RLSException e1) {
					throw new IOException("Unable to set LFN hash attribute "
							+ e1.getMessage());
				}
			} else {
				throw new IOException("Unable to set LFN hash attribute "
						+ e.getMessage());
			}
		}
	}

	private void setPieceLength(int piecesize) throws IOException {
		logger.trace("Setting LFN (" + lfn + ") piecesize attribute to "
				+ piecesize);
		try {
			lrc.attributeAdd(lfn, new RLSAttribute(
							"piecesize", 0, piecesize));
		} catch (RLSException e) {
			if (e.GetRC() == 22) {
				// If the attribute already exists modify it
				try {
					lrc.attributeModify(lfn, new RLSAttribute(
                                                "piecesize", 0, piecesize));
				} catch (RLSException e1) {
					throw new IOException("Unable to set LFN piecesize attribute "
							+ e1.getMessage());
				}
			} else {
				throw new IOException("Unable to set LFN piecesize attribute "
						+ e.getMessage());
			}
		}
	}

	public GTAttributes getGTAttrs() {
		return gtAttr;
	}

	// The engine's handshake carries the UID as 16 hex-coded bytes (Handshake, Server): the LFN
	// does not fit, the file's MD5 from the catalogue does.
	public String getUID() {
		return gtAttr.getFilehash();
	}

	public String getPFN() {
		return pfn;
	}

	/**
	 * Returns whether the LFN is present, whatever the mapping state. pairRegistered is set only
	 * when the PFN exists and is mapped to this LFN.
	 */
	private boolean exists() throws IOException {
		try {
			if (lrc.exists(lfn, 0)) {
				lfnRegistered = true;
				if (lrc.exists(pfn, 1) & lrc.mappingExists(lfn, pfn)) {
					pairRegistered = true;
				}
			}
		} catch (RLSException e) {
			throw new IOException(
					"Unable to get PFN list for " + lfn, e);
		}
		return lfnRegistered;
	}

	/**
	 * Checks size, hash and piece length in that order and stops at the first mismatch. Example: a
	 * catalogue size of 1024.0 equals a filesize of 1024 after numeric promotion, and the hashes
	 * must then match exactly as strings.
	 */
	private boolean validate() throws IOException {
		lfnRegistered = true;  // we call validate only if exists returned true! so save an RLS call
		if (true) {
			double filesize = getSize();
			if (filesize != gtAttr.getFilesize()) {
				return false;
			}
			String filehash = getFileHash();
			// An LFN with no hash yet does not carry ours, so it is refused as a mismatch is.
			if (filehash == null || filehash.compareTo(gtAttr.getFilehash()) != 0) {
				return false;
			}
			int piecesize = getPieceLength();
			if (piecesize != gtAttr.getPiecesize()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public ArrayList<String> update() throws IOException {
		return null;
	}

	/**
	 * Returns null when the LFN is absent, and otherwise a list of the PFNs, which may be empty.
	 * Mappings that come back for any other LFN are logged and left out.
	 */
	public ArrayList<String> query() throws IOException {
		logger.trace("Query for PFNs of the LFN " + lfn);
		ArrayList<RLSString2> list = null;
		try {
			if (lrc.exists(lfn, 0)) {
				lfnRegistered = true;
				list = lrc.getPFN(lfn);
			} else {
				logger.trace("LFN " + lfn + " doesn't exists !");
			}
		} catch (RLSException e) {
			throw new IOException("Unable to get PFN list for " + lfn);
		}
		if (list == null)
			return null;

		ArrayList<String> pfnlist = new ArrayList<String>(list.size());
		for (ListIterator<RLSString2> iter = list.listIterator(); iter.hasNext();) {
			RLSString2 lfn_pfn = iter.next();
			if (lfn_pfn.s1.equals(lfn)) {
				pfnlist.add(new String(lfn_pfn.s2));
			} else {
				logger.error("Got an LFN-PFN mapping for a different lfn <"
						+ lfn + ">");
			}
		}
		return pfnlist;
	}

	/**
	 * Fails with false when the LFN is unknown. If this peer's mapping is missing it is added
	 * first. In both branches gtAttr is then rebuilt from the catalogue's size, hash and
	 * piecesize, with MD5 and SHA1 passed as the fixed algorithm names. Any exception is turned
	 * into an IOException that carries only its text.
	 */
	private boolean registerLeecher() throws IOException {
		try {
			if (lrc.exists(lfn, 0)) {
				lfnRegistered = true;
				if (lrc.exists(pfn, 1)
						& lrc.mappingExists(lfn, pfn)) {
					pairRegistered = true;
					logger.trace("Our (LFN,PFN)=(" + lfn + "," + pfn
							+ ") pair found in the RLS");
					// The catalogue keeps size as a double; GTAttributes takes a long.
					long filesize = (long) getSize();
					String filehash = getFileHash();
					int piecesize = getPieceLength();
					gtAttr = new GTAttributes(path, lfn, filesize, "MD5",
							filehash, piecesize, "SHA1", null, null);
					logger.trace("Updated file info from RLS hash="
							+ gtAttr.getFilehash() + " size="
							+ gtAttr.getFilesize() + " piecesize="
							+ gtAttr.getPiecesize());
				} else {
					logger.trace("PFN " + pfn + " doesn't exists !");
					logger.trace("Adding (LFN,PFN)=(" + lfn + "," + pfn
							+ ") mapping ");
					lrc.add(lfn, pfn);
					long filesize = (long) getSize();
					String filehash = getFileHash();
					int piecesize = getPieceLength();
					gtAttr = new GTAttributes(path, lfn, filesize, "MD5",
							filehash, piecesize, "SHA1", null, null);
					logger.trace("Updated file info from RLS hash="
							+ gtAttr.getFilehash() + " size="
							+ gtAttr.getFilesize() + " piecesize="
							+ gtAttr.getPiecesize());
					pairRegistered = true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new IOException(
					"Connect to Replica Location Service failed: "
							+ e);
		}
		return true;
	}

	/**
	 * For an existing LFN, only the mapping is added if it is missing; its attributes are left
	 * alone because initializeSeed has already validated them. A new LFN is created together with
	 * this mapping, and then the size, hash and piecesize from gtAttr are written. Because those
	 * writes follow create, the LFN they attach to is already registered.
	 */
	private boolean registerSeed() throws IOException {
		try {
			{
				if (lrc.exists(lfn, 0)) {
					lfnRegistered = true;
					if (lrc.exists(pfn, 1)
							& lrc.mappingExists(lfn, pfn)) {
						pairRegistered = true;
						logger.trace("Our (LFN,PFN)=(" + lfn + "," + pfn
								+ ") pair found in the RLS");
					} else {
						logger.trace("PFN " + pfn + " doesn't exists !");
						logger.trace("Adding (LFN,PFN)=(" + lfn + "," + pfn
								+ ") mapping ");
						lrc.add(lfn, pfn);
						pairRegistered = true;
					}
				} else {
					logger.trace("LFN " + lfn + " doesn't exists !");
					logger.trace("Creating (LFN,PFN)=(" + lfn + "," + pfn
							+ ") mapping ");
					lrc.create(lfn, pfn);
					logger.trace("(LFN,PFN)=(" + lfn + "," + pfn
							+ ") registered");
					lfnRegistered = true;
					pairRegistered = true;
					setSize(gtAttr.getFilesize());
					setFileHash(gtAttr.getFilehash());
					setPieceLength(gtAttr.getPiecesize());
				}
			}
		} catch (RLSException rlse) {
			throw new IOException(
					"Connect to Replica Location Service failed: "
							+ rlse);
		}
		return true;
	}

	/**
	 * Removes only this peer's LFN-PFN mapping, for seeds and leechers alike. rls.Close() runs
	 * even if the delete throws.
	 */
	public void close() {
		// Flags are cleared before any network call, so they read false even when the delete
		// fails. A failure is logged rather than thrown, and the info line is logged only when
		// both calls succeed.
		pairRegistered = false;
		lfnRegistered = false;
		isSeed = false;
		try {
			try {
				lrc.delete(lfn, pfn);
				logger.trace("(LFN,PFN)=(" + lfn + "," + pfn + ") pair deleted");
			} finally {
				rls.Close();
			}
		} catch (RLSException e) {
			logger.error("Unable to delete (LFN,PFN)=(" + lfn + "," + pfn + ")", e);
			return;
		}
		logger.info("Connection to the Replica Location Service closed");
	}

}
