/*
 * Keeps the peer connections of one download and answers the manager's questions about them:
 * counts, candidate lists, choke choices and broadcasts. Every public method is synchronized on
 * the table, so the in-place sorts and the list swap never interleave with insert. Query methods
 * return a new Vector copied from the shared list, so callers can iterate it without the lock,
 * though the PeerConnection objects inside are the live shared ones. insert is where connections
 * enter and where their threads start, and removeBlocked drops blocked ones. Seed and leecher
 * counts are cached and only change when updatePeerStats runs.
 */
package jalveRia;

import jalveRia.sort.LeecherSort;
import jalveRia.sort.SeedSort;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConnectionTable {
    private Logger logger = Logger.getLogger(ConnectionTable.class
            .getName());

    /**
     * Shared list that getBestUploaders and getPeersForDownload reorder in place, so any later
     * loop sees the order of whichever sort ran last; removeBlocked replaces the whole reference.
     */
    private Vector<PeerConnection> peers;

    /**
     * Cached count that getNbSeeds returns unchanged until updatePeerStats recounts.
     */
    private int seeds = 0;

    private int leechers = 0;

    /**
     * Table capacity checked in insert with a strict less-than, so with a limit of 50 an insert is
     * refused once 50 entries exist, even if some are inactive.
     */
    private final int MAXCONNECTIONS;

    /**
     * Caps the size of the getBestUploaders result and decides which newly inserted peers start
     * unchoked.
     */
    private final int MAX_UPLOADERS;

    DownloadManager manager;

    public ConnectionTable(DownloadManager dm, int peerMax, int uploadMax) {
        MAXCONNECTIONS = peerMax;
        MAX_UPLOADERS = uploadMax;
        manager = dm;
        peers = new Vector<PeerConnection>();
    }
    
    public synchronized int getNbLeechers() {
        return leechers;
    }
    
    public synchronized int getNbSeeds() {
        return seeds;
    }

    /**
     * Recounts from zero on each call; inactive peers count as neither seed nor leecher.
     */
    public synchronized void updatePeerStats() {
        seeds = 0;
        leechers = 0;
        for (PeerConnection pc : peers) {
            if (pc.isActive()) {
                if (pc.isSeed())
                    seeds++;
                else
                    leechers++;
            }
        }
    }

    public synchronized Vector<PeerConnection> getActivePeers() {
        Vector<PeerConnection> activePeers = new Vector<PeerConnection>();
        for (PeerConnection pc : peers) {
            if (pc.isActive()) {
                logger.trace("[" + pc.getIp() + ":" + pc.getPort()
                        + "] peer is active");
                activePeers.add(pc);
            }
        }
        return activePeers;
    }

    public synchronized Vector<PeerConnection> getPeers() {
        Vector<PeerConnection> allPeers = new Vector<PeerConnection>();
        for (PeerConnection pc : peers) {
            logger.trace("[" + pc.getIp() + ":" + pc.getPort()
                    + "] peer is in table");
            allPeers.add(pc);
        }
        return allPeers;
    }
    
    /**
     * Builds a fresh list of active non-seed peers whose remote-choked flag is clear, in the
     * current order of the shared list.
     */
    public synchronized Vector<PeerConnection> getUploaders() {
        Vector<PeerConnection> curUploaders = new Vector<PeerConnection>();
        for (PeerConnection pc : peers) {
            if (pc.isActive() && !pc.isRemoteChoked() && !pc.isSeed()) {
                logger.trace("[" + pc.getIp() + ":" + pc.getPort()
                        + "] peer is uploader");
                curUploaders.add(pc);
            }
        }
        return curUploaders;
    }

    public synchronized Vector<PeerConnection> getBestUploaders(boolean finished) {
        Vector<PeerConnection> bestUploaders = new Vector<PeerConnection>();
        // Sorting the shared list rather than the copy also changes the order that getOptUnchoke
        // and the broadcasts walk afterwards.
        Collections.sort(peers, new SeedSort());

        for (PeerConnection pc : peers) {
            // Testing the size before adding keeps the result at most MAX_UPLOADERS; with a limit
            // of 4 the loop stops as soon as four peers are collected, and with 0 it returns an
            // empty list.
            if (bestUploaders.size() >= MAX_UPLOADERS) {
                logger.trace("Reached uploaders limit");
                break;
            }
            if (pc.isActive() && !pc.isSeed()) {
                logger.trace("["
                                + pc.getIp()
                                + ":"
                                + pc.getPort()
                                + "] Peer is a suitable uploader");
                bestUploaders.add(pc);
            }
        }

        logger.trace("Available peers for upload "
                        + bestUploaders.size() + " out of " + peers.size());
        return bestUploaders;
    }

    /**
     * Returns active peers whose local-choked flag is clear, in LeecherSort order, so callers can
     * try them by priority; like getBestUploaders it reorders the shared list.
     */
    public synchronized Vector<PeerConnection> getPeersForDownload() {
        Vector<PeerConnection> sortedPeers = new Vector<PeerConnection>();
        Collections.sort(peers, new LeecherSort());
        for (PeerConnection pc : peers) {
            if (pc.isActive() && !pc.isLocalChoked()) {
                logger.trace("["
                        + pc.getIp() + ":"
                        + pc.getPort() + "] Add to possible peers for download");
                sortedPeers.add(pc);
            }
        }
        logger.trace("Available peers for download "
                        + sortedPeers.size() + " out of " + peers.size());
        return sortedPeers;
    }

    /**
     * Picks one optimistic unchoke in three stages, each excluding seeds, inactive peers, members
     * of bestUploaders and the previous pick, so the choice rotates. It prefers a
     * remote-interested, non-snubbed peer, then any eligible peer, and only then keeps the old
     * one. It returns null when nothing qualifies.
     */
    public synchronized PeerConnection getOptUnchoke(
            Vector<PeerConnection> bestUploaders,
            PeerConnection oldOptUnchoke) {
        PeerConnection optUnchoke = null;

        // first try to find a remote interested peer
        for (PeerConnection pc : peers) {
            if (pc.isActive() && !pc.isSeed()
                    && !bestUploaders.contains(pc)
                    && pc != oldOptUnchoke
                    && pc.isRemoteInterested() && !pc.isSnubbed()) {
                optUnchoke = pc;
                logger.trace("["
                                + optUnchoke.getIp()
                                + ":"
                                + optUnchoke.getPort()
                                + "] peer is optimistic unchoked");
                break;
            }
        }
        // if no luck, then try and unchoke anything
        if (optUnchoke == null) {
            for (PeerConnection pc : peers) {
                if (pc.isActive() && !pc.isSeed()
                        && !bestUploaders.contains(pc)
                        && pc != oldOptUnchoke) {
                    optUnchoke = pc;
                    logger.trace("["
                            + optUnchoke.getIp() + ":"
                            + optUnchoke.getPort() + "] peer is optimistic unchoked");
                    break;
                }
            }
        }
        // if using that peer is still the best option, then just use the same
        // one (oldOptUnchoke)
        if (optUnchoke == null
                && oldOptUnchoke != null
                && oldOptUnchoke.isActive()
                && !oldOptUnchoke.isSeed()
                && !bestUploaders.contains(oldOptUnchoke)
                && oldOptUnchoke.isLocalInterested()
                && !oldOptUnchoke.isSnubbed()) {
            optUnchoke = oldOptUnchoke;
            logger.trace("[" + optUnchoke.getIp()
                    + ":" + optUnchoke.getPort() + "] peer optimistic unchoke remains the same");
        }

        return optUnchoke;
    }

    public synchronized void broadcastHave(int pieceNumber) {
        logger.trace("Initiate broadcast have messsage");
        for (PeerConnection pc : peers) {
            // Inactive entries stay in the table but get no HAVE.
            if (pc.isActive())
                pc.sendHave(pieceNumber);
        }
        logger.trace("End broadcast have messsage");
    }

    public synchronized void broadcastPeerList() {
        logger.trace("Initiate broadcast pex messsage");
        Vector<String> peerlist = new Vector<String>();

        // The full list is built before any send so that every active peer receives the same
        // complete list, including its own entry.
        for (PeerConnection pc : peers) {
            if (pc.isActive()) {
                peerlist.add(pc._pfnURI.toString());
            }
        }

        for (PeerConnection pc : peers) {
            if (pc.isActive())
                pc.sendPEX(peerlist);
        }
        logger.trace("End broadcast pex messsage");
    }

    /**
     * Builds the same list as broadcastPeerList without sending it.
     */
    public synchronized Vector<String> getActivePeerPFN() {
        Vector<String> peerlist = new Vector<String>();
        for (PeerConnection pc : peers) {
            if (pc.isActive()) {
                logger.trace("[" + pc.getIp() + ":"
                        + pc.getPort() + "] peer is active - PFN");
                peerlist.add(pc._pfnURI.toString());
            }
        }
        return peerlist;
    }

    public synchronized void stopSeeds() {
        for (PeerConnection pc : peers) {
            if (pc.isActive() && pc.isSeed()) {
                logger.trace("["
                        + pc.getIp() + ":"
                        + pc.getPort() + "] Stopping remote seed");
                // The seed's thread is stopped but the entry stays in peers.
                pc.stopThread(false);
            }
        }
    }

    public synchronized void removeBlocked() {
        Vector<PeerConnection> nonBlockedPeers = new Vector<PeerConnection>();
        for (PeerConnection pc : peers) {
            if (!pc.isBlocked()) {
                nonBlockedPeers.add(pc);
            } else {
                logger.trace("["
                        + pc.getIp() + ":"
                        + pc.getPort() + "] Blocked peer removed");
            }
        }
        // Filling a new Vector and swapping the reference avoids removing while iterating; vectors
        // handed out earlier keep their old contents.
        peers = nonBlockedPeers;
    }

    public synchronized boolean contains(String ip, int port) {
        PeerConnection pc;
        for (Iterator iterator = peers.iterator(); iterator.hasNext();) {
            pc = (PeerConnection) iterator.next();
            if (pc.getIp().matches(ip) && pc.getPort() == port)
                return true;
        }
        return false;
    }

    /**
     * Adds pc and starts its thread unless the same endpoint already has a live or higher-priority
     * pending connection, or the table is full. It returns true only when pc was added and
     * started.
     */
    public synchronized boolean insert(PeerConnection pc) {
        boolean newConnection = true;
        logger.trace("["
                + pc.getIp() + ":" + pc.getPort() + "] Insert peer to ConnectionTable");
        PeerConnection testpc;
        PeerConnection removePC = null;

        for (Iterator iterator = peers.iterator(); iterator.hasNext();) {
            testpc = (PeerConnection) iterator.next();
            // Here the existing peer's address is the pattern and the new one the input, the
            // reverse of contains.
            if (!pc.getIp().matches(testpc.getIp())
                    || pc.getPort() != testpc.getPort())
                continue;

            // Pending connections are settled by handle. If the existing handle is larger, pc is
            // refused; if it is smaller, the existing one is stopped and replaced. For example,
            // existing 7 against new 5 refuses pc, and existing 3 against new 5 replaces the
            // existing one. Equal handles are logged and the scan goes on.
            if (testpc.isConnecting() || testpc.isHandshaking()) {
                if (testpc.getHandle() == pc.getHandle()) {
                    logger.error("["
                            + pc.getIp() + ":" + pc.getPort() + "] Peer handle must be different ["
                                    + pc.getHandle() + "]");
                    continue;
                } else {
                    if (testpc.getHandle() > pc.getHandle()) {
                        // there is an existing pending connection to this peer
                        newConnection = false;
                        logger.warn("["
                                        + pc.getIp()
                                        + ":"
                                        + pc.getPort() + "] Peer already exists");
                        return false;
                    } else {
                        newConnection = true;
                        testpc.stopThread(false);
                        logger.debug("["
                                + testpc.getIp() + ":"
                                + testpc.getPort() + "] Stop conflicting peer");
                        removePC = testpc;
                    }
                }
                break;
            } else {
                // existing connection
                if (testpc.isBlocked()) {
                    newConnection = true;
                    logger.debug("["
                            + testpc.getIp() + ":"
                            + testpc.getPort() + "] Found a blocked conflicting peer");
                    removePC = testpc;
                    break;
                } else {
                    if (testpc.isAlive()) {
                        newConnection = false;
                        logger.warn("["
                                + pc.getIp() + ":"
                                + pc.getPort() + "] Peer already exists");
                        return false;
                    }
                }
                continue;
            }
        }

        // Removing after the loop avoids a ConcurrentModificationException from the fail-fast
        // Vector iterator, and it frees the slot before the capacity test, so a replacement
        // succeeds even when the table is full.
        if (removePC != null) {
            logger.debug("["
                    + removePC.getIp() + ":" + removePC.getPort() + "] Remove conflicting peer");
            peers.remove(removePC);
            removePC = null;
        }

        // Every refusal inside the loop has already returned, so here only the capacity test can
        // reject pc.
        if (newConnection && (peers.size() < MAXCONNECTIONS)) {
            peers.add(pc);
            logger.trace("["
                    + pc.getIp() + ":" + pc.getPort() + "] Peer inserted to ConnectionTable");
            // set init choke status
            if (peers.size() <= MAX_UPLOADERS)
                pc.startUnChoked();
            // start thread
            pc.setDaemon(true);
            // setDaemon has to come before start because Thread rejects it on a running thread.
            pc.start();
            // notify the download unit
            manager.wakeUpThread();
            return true;
        } else {
            logger.warn("["
                    + pc.getIp() + ":" + pc.getPort() + "] Cannot add peer - too many open connections ");
            pc = null;
            return false;
        }
    }
}
