package jalveRia.rls;

import jalveRia.struct.GTURI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;

/**
 * Keeps one UID/PFN registration at a time, overwritten by each initialize call. The attribute XML
 * is stored under the UID, while the replica list is stored under the hex MD5 of the UID.
 */
public class DRLS implements GTRLSClient {
    private static Logger logger = Logger.getLogger(DRLS.class);
    public String DRLSBootNodeUrl;
    private String uid;
    private String uidhash;
    private String pfn;
    private String path;
    boolean pfnRegistered;
    boolean uidRegistered;
    private BribeLorClient drls;
    private XMLManager xmlManager;
    private GTAttributes rlsAttr;
    private boolean isSeed;

    byte[] responseContent;
    private ByteArrayInputStream drlsInputStream;

    /**
     * Initialize the drls client
     */
    private void initConnection() {
        // A new client is created on each initialize call, using the URL set just before.
        drls = new BribeLorClient(DRLSBootNodeUrl);
        xmlManager = new XMLManager(null, path);
    }

    /**
     * Initialize the downloading peer
     *
     * @param UID  The unique identifier
     * @param url  The RLS url
     * @param path The path of where the file is going to be stored
     * @return true if the UID exists in the RLS
     */
    @Override
    public boolean initializeLeecher(String UID, String url, String path) throws java.io.IOException {

        // Flags are reset because one instance may be initialized again, as main does.
        pfnRegistered = false;
        uidRegistered = false;
        isSeed = false;
        DRLSBootNodeUrl = url;
        this.uid = UID;
        // existsPFN replaces this with GTURI.makePFN of the LFN read from the DRLS.
        this.pfn = "";
        this.path = path;
        try {
            // Replica updates and queries use this digest, while get and put use the plain UID;
            // both keys must stay in step.
            this.uidhash = this.hash(this.uid);
        } catch (NoSuchAlgorithmException e) {
            logger.trace(e);
            return false;
        }

        initConnection();
        // A leecher can only join an existing UID. existsUID also loads rlsAttr, which
        // registerLeecher needs.
        if (!this.existsUID()) {
            return false;
        }
        return this.registerLeecher();
    }

    /**
     * Initialize the seeding peer
     *
     * @param attrs The GridTorrent attributes
     * @param url   The RLS URL
     * @param path  The path of where the file is going to be stored
     * @return true if the seed was registered, false if the attributes do not match the RLS ones
     */
    @Override
    public boolean initializeSeed(GTAttributes attrs, String url, String path) throws java.io.IOException {

        pfnRegistered = false;
        uidRegistered = false;
        isSeed = true;
        DRLSBootNodeUrl = url;
        uid = attrs.getFilehash();
        pfn = GTURI.makePFN(attrs.getLfn());
        this.path = path;
        try {
            this.uidhash = this.hash(this.uid);
        } catch (NoSuchAlgorithmException e) {
            logger.trace(e);
            return false;
        }

        initConnection();
        // For a known UID the local attributes must match the stored ones. Otherwise the local
        // attributes become the record to publish.
        if (this.existsUID() == true) {
            if (!this.validate(attrs)) {
                return false;
            }
        } else {
            rlsAttr = attrs;
        }
        return this.registerSeed();
    }

    /**
     * Check in the DRLS if the UID exists
     *
     * @return True if the UID exists
     */
    private boolean existsUID() throws java.io.IOException {
        try {
            // A null response means the UID is unknown. HttpException is rethrown as IOException
            // for the caller.
            responseContent = drls.get(this.uid);
            if (responseContent != null) {
                logger.debug("UID [" + this.uid + "] found in DRLS");
                uidRegistered = true;
                drlsInputStream = new ByteArrayInputStream(responseContent);
                rlsAttr = xmlManager.deserialize(drlsInputStream);
            } else {
                logger.warn("UID [" + this.uid + "] not found in DRLS");
            }
        } catch (org.apache.commons.httpclient.HttpException e) {
            throw new IOException("Unable to establish connection with DRLS");
        }
        return uidRegistered;
    }

    /**
     * Check in the DRLS if the PFN exists
     *
     * @return True if the PFN exists
     */
    private boolean existsPFN() throws IOException {
        // Requires rlsAttr to be set, and overwrites this.pfn. query also sends updates to the
        // DRLS as a side effect.
        pfn = GTURI.makePFN(rlsAttr.getLfn());
        ArrayList<String> urls = this.query();
        if (urls.contains(pfn)) {
            pfnRegistered = true;
            logger.debug("PFN [" + this.pfn + "] found in DRLS");
            return true;
        }
        return false;
    }

    /**
     * Verifies that two GTAtrributes are same.
     *
     * @param localAttr the GTAttributes to check against rls
     */
    private boolean validate(GTAttributes localAttr) {
        if (uidRegistered) {
            //verify file size
            if (rlsAttr.getFilesize() != localAttr.getFilesize())
                return false;

            //verify file hash
            if (rlsAttr.getFilehash().compareTo(localAttr.getFilehash()) != 0)
                return false;

            //verify file hash type
            if (rlsAttr.getFilehashtype().compareTo(localAttr.getFilehashtype()) != 0)
                return false;

            //verify piece size
            if (rlsAttr.getPiecesize() != localAttr.getPiecesize())
                return false;

            //verify piece hash type
            if (rlsAttr.getPiecehashtype().compareTo(localAttr.getPiecehashtype()) != 0)
                return false;

            //verify lfn
            if (rlsAttr.getLfn().compareTo(localAttr.getLfn()) != 0)
                return false;

            //verify pieces exists
            String[] rlsPieces = rlsAttr.getPieceshash();
            String[] localPieces = localAttr.getPieceshash();
            // Piece counts must match. Differing piece hashes below only log a warning and still
            // count as a match.
            if (rlsPieces.length != localPieces.length) {
                return false;
            }
            //verify pieces hash
            for (int i = 0; i < rlsPieces.length; i++) {
                if (rlsPieces[i].compareTo(localPieces[i]) != 0)
                    logger.warn("piece[" + i + "] is partially downloaded");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Not implemented.
     *
     * @return always null
     */
    @Override
    public ArrayList<String> update() throws java.io.IOException {
        return null;
    }

    /**
     * Return the replica locations for a specific UID
     *
     * @return A list with all the replica locations
     */
    @Override
    public ArrayList<String> query() throws java.io.IOException {
        ArrayList<String> initialList = null;
        ArrayList<String> updateList = new ArrayList<String>();

        logger.trace("Query for PFNs of the UID " + this.uid);
        boolean localPFNregistered = false;	//true if the local peer exists in the drls
        try {
            initialList = drls.getlist(this.uidhash);

            Iterator<String> iter = initialList.iterator();
            while (iter.hasNext()) {
                String url = iter.next();

                boolean peerReachable = false;
                if (pfn.equals(url)) {
                    localPFNregistered = true;
                    continue;
                }

                //well not the local peer, maybe a remote one
                GTURI peerURI = GTURI.parseGTURI(url);

                //add to update list peers that cannot be parsed, to be removed
                if (peerURI == null) {
                    updateList.add("-" + url);
                    logger.debug("Cannot parse " + url);
                }

            }

            //add to update list peers to be added
            if (localPFNregistered == false) {
                updateList.add("+" + this.pfn);
                logger.debug("Local PFN is not in the DRLS, updating");
            }

            //update drls
            sendUpdates(updateList);
        } catch (org.apache.commons.httpclient.HttpException e) {
            throw new IOException("Unable to establish connection with DRLS");
        }
        // rlsAttr must be non-null here; it receives the list as fetched.
        rlsAttr.setReplicas(initialList);
        return initialList;
    }

    /**
     * Checks if peer is reachable.
     *
     * @param host The peer to check
     * @return true if peer is reachable
     */
    private boolean checkPeer(String host) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            // Waits up to 5000 ms for a reply.
            if (addr.isReachable(5000)) {
                logger.debug("Peer " + host + " is reachable");
                return true;
            }
        } catch (java.net.UnknownHostException e) {
            logger.debug("Unable to resolve peer " + host);
        } catch (java.io.IOException e) {
            logger.debug("Error trying to reach peer " + host);
        }
        logger.debug("Peer " + host + " is not reachable");
        return false;
    }

    /**
     * Send List of Url together with action to DRLS
     *
     * @param list List with actions and urls of peers
     * @throws HttpException
     * @throws IOException
     */
    private void sendUpdates(ArrayList<String> list) throws HttpException, java.io.IOException {
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            // One request per entry, in list order; an exception stops the remaining entries.
            drls.update(uidhash, iter.next());
        }
        logger.debug("Updates to DRLS sent");
    }

    /**
     * Registers a leeching client to the DRLS
     *
     * @return true if the registration was successfull
     */
    private boolean registerLeecher() throws java.io.IOException {
        try {
            if (!uidRegistered)
                return false;

            if (existsPFN()) {
                logger.debug("Our (UID,PFN)=(" + uid + "," + pfn + ") pair found in the RLS");
            } else {
                logger.debug("PFN " + pfn + " doesn't exists !");
                rlsAttr.addPFN(pfn);
                drls.update(uidhash, "+" + pfn);
                logger.debug("Added (UID,PFN)=(" + uid + "," + pfn + ") mapping ");
                pfnRegistered = true;
            }
        } catch (org.apache.commons.httpclient.HttpException e) {
            throw new IOException("Unable to establish connection with DRLS");
        }
        return true;
    }

    /**
     * Registers a seeding client to the DRLS
     *
     * @return true when the registation was succesfull
     */
    private boolean registerSeed() throws java.io.IOException {
        try {
            if (uidRegistered) {
                if (existsPFN()) {
                    logger.trace("Our (UID,PFN)=(" + uid + "," + pfn + ") pair found in the DRLS");
                } else {
                    logger.trace("PFN [" + pfn + "] doesn't exists !");
                    drls.update(uidhash, "+" + pfn);
                    logger.trace("Added (UID,PFN)=(" + uid + "," + pfn + ") mapping ");
                    pfnRegistered = true;
                }
            } else {
                logger.trace("UID [" + uid + "] doesn't exists !");
                // For a new UID, the XML carrying this PFN is stored first, then the PFN is added
                // to the replica list under the hash.
                rlsAttr.addPFN(pfn);
                drls.put(uid, xmlManager.serialize2File(rlsAttr));
                logger.trace("Added (UID,XML)=(" + uid + ",XML) mapping ");
                drls.update(uidhash, "+" + pfn);
                logger.trace("Added (UID,PFN)=(" + uid + "," + pfn + ") mapping ");
                uidRegistered = true;
                pfnRegistered = true;
            }
        } catch (org.apache.commons.httpclient.HttpException e) {
            throw new IOException("Unable to establish connection with DRLS");
        }
        return true;
    }

    /**
     * Closes the connection to the DRLS and all sessions must be destroyed.
     */
    @Override
    public void close() {
        // Flags are cleared before the remote removal, so they are reset even if it fails.
        // Failures are logged, not thrown. Requires a prior initialize call so drls is set.
        this.pfnRegistered = false;
        this.uidRegistered = false;
        this.isSeed = false;
        try {
            drls.update(uidhash, "-" + pfn);
            logger.trace("Removed (UID,PFN)=(" + uid + "," + pfn + ") mapping ");
        } catch (org.apache.commons.httpclient.HttpException e) {
            logger.error("Unable to delete (UID,PFN)=(" + uid + "," + pfn + ")", e);
        } catch (java.io.IOException e) {
            logger.error("Unable to delete (UID,PFN)=(" + uid + "," + pfn + ")", e);
        }
    }

    @Override
    public GTAttributes getGTAttrs() {
        return rlsAttr;
    }

    /**
     * Return the UID
     *
     * @return The UID
     */
    @Override
    public String getUID() {
        return uid;
    }

    /**
     * Return the PFN
     *
     * @return The PFN
     */
    @Override
    public String getPFN() {
        return pfn;
    }

    private String hash(String value) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        md.reset();
        // getBytes uses the platform default charset, so a non-ASCII UID can hash differently on
        // different platforms.
        md.update(value.getBytes());
        return GTAttributes.bytesToHex(md.digest());
    }

    /**
     * Calling initializeSeed twice exercises the new-UID branch and then the existing-UID branch,
     * once the first call has registered the UID.
     */
    public static void main(String args[]) {
        try {
            ArrayList<String> urls = new ArrayList<String>();
            urls.add("gsiftp://host1.example/sample.mpg");
            urls.add("gtp://host3.example/sample.mpg");
            GTAttributes gt = new GTAttributes();
            gt.createAttributes("./", "6468c4670b1dfdd3f21acebfe5f3b591", "MD5", 262144, "SHA1", new ArrayList<String>());
            DRLS rls = new DRLS();
            rls.initializeSeed(gt, "http://drls.example:8081", "./");
            System.out.println(rls.getGTAttrs());
            rls.initializeSeed(gt, "http://drls.example:8081", "./");
            System.out.println(rls.query().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
