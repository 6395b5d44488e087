package jalveRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jalveRia.properties.GTParameters;
import jalveRia.rls.GTAttributes;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.DiskRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import priraVel.TestServers;

/**
 * The rules of the download manager a transfer rests on: a received piece is kept only when its
 * hash matches, the optimistic unchoke moves on to another peer each round, only the peers that do
 * not choke us are asked for blocks, and a peer's rate counts what arrived in its last period.
 */
public class DownloadManagerTest {

	/** The shipped settings: pieces of 256 KiB, blocks of 16 KiB, 4 uploaders */
	@BeforeClass
	public static void settings() throws Exception {
		GTParameters.parse(null);
	}

	/** Counts the written blocks and keeps the results of the hash checks */
	static class Recorder extends DownloadManager {
		int written;
		Map<Integer, Boolean> checked = new HashMap<Integer, Boolean>();

		Recorder() {
			super(null, null);
		}

		public synchronized void blockWritten(DiskRequest req) {
			written++;
			notifyAll();
		}

		public synchronized void pieceChecked(int piece, boolean result) {
			super.pieceChecked(piece, result);
			checked.put(piece, result);
			notifyAll();
		}

		synchronized void await(int blocks, int checks) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while ((written < blocks || checked.size() < checks) && System.currentTimeMillis() < end)
				wait(100);
		}
	}

	@Test
	public void aReceivedPieceIsKeptOnlyWhenItsHashMatches() throws Exception {
		File seedDir = Files.createTempDirectory("seed").toFile();
		File leechDir = Files.createTempDirectory("leech").toFile();
		int pieceSize = GTParameters.getInt("piece.size");
		int blockSize = GTParameters.getInt("block.size");
		byte[] content = TestServers.writeRandom(new File(seedDir, "f.bin"), pieceSize * 2 + 1000, 7);
		GTAttributes attr = new GTAttributes(seedDir.getPath(), "f.bin");
		assertEquals(3, attr.getNbPieces());

		Recorder dm = new Recorder();
		DiskManager disk = new DiskManager(attr, true, dm, leechDir.getPath());
		dm.setDiskManager(disk);

		// piece 0 arrives intact, piece 1 with one byte altered on the way
		byte[] received = content.clone();
		received[pieceSize + 12345] ^= 1;
		int blocks = 0;
		for (int piece = 0; piece < 2; piece++)
			for (int offset = 0; offset < pieceSize; offset += blockSize, blocks++) {
				ByteBuffer buffer = ByteBufferPool.getInstance().getFreeBlkBuffer(blockSize);
				buffer.position(13);
				buffer.put(received, piece * pieceSize + offset, blockSize);
				buffer.position(13);
				disk.asyncBlockWrite(new DiskRequest(piece, offset, buffer, null));
			}
		dm.await(blocks, 0);
		assertEquals(blocks, dm.written);
		disk.asyncPieceCheck(0);
		disk.asyncPieceCheck(1);
		dm.await(blocks, 2);

		assertEquals(Boolean.TRUE, dm.checked.get(0));
		assertEquals(Boolean.FALSE, dm.checked.get(1));
		assertTrue(disk.isPieceChecked(0));
		assertFalse(disk.isPieceChecked(1));
		assertTrue(dm.isPieceChecked(0));
		// the bad piece is free to be fetched again, and still counts as missing
		assertFalse(dm.isPieceDownloaded(1));
		assertEquals(content.length - pieceSize, disk.getRemaining());
		disk.stopThread();
	}

	/** An active, interested leecher that records what it is sent instead of sending it */
	static class Peer extends PeerConnection {
		Peer(int port, boolean chokesUs) throws Exception {
			super(false, true, chokesUs, false, 300);
			_ip = "127.0.0.1";
			_port = port;
			setRemoteChoked(true);
		}

		public void run() {
		}

		public boolean sendChoke() {
			setRemoteChoked(true);
			return false;
		}

		public boolean sendUnChoke() {
			setRemoteChoked(false);
			return false;
		}
	}

	@Test
	public void theOptimisticUnchokeRotatesAmongThePeersLeftChoked() throws Exception {
		DownloadManager dm = new DownloadManager(null, null);
		Field table = DownloadManager.class.getDeclaredField("_openConnections");
		table.setAccessible(true);
		Method unChoke = DownloadManager.class.getDeclaredMethod("unChoke", boolean.class);
		unChoke.setAccessible(true);

		// four uploaders are allowed: peers 0-3 are the regular ones, 4 and 5 wait their turn
		Peer[] peers = new Peer[6];
		for (int i = 0; i < peers.length; i++) {
			peers[i] = new Peer(7000 + i, false);
			assertTrue(((ConnectionTable) table.get(dm)).insert(peers[i]));
		}

		unChoke.invoke(dm, true);
		for (int i = 0; i < 4; i++)
			assertFalse(peers[i].isRemoteChoked());
		PeerConnection first = optimistic(dm, peers);
		assertFalse(first.isRemoteChoked());

		// a regular round keeps it
		unChoke.invoke(dm, false);
		assertSame(first, optimistic(dm, peers));

		// each optimistic round moves on: the other waiting peer, then back
		unChoke.invoke(dm, true);
		PeerConnection second = optimistic(dm, peers);
		assertNotSame(first, second);
		assertFalse(second.isRemoteChoked());
		assertTrue(first.isRemoteChoked());
		unChoke.invoke(dm, true);
		assertSame(first, optimistic(dm, peers));
		assertTrue(second.isRemoteChoked());
	}

	@Test
	public void onlyThePeersThatDoNotChokeUsAreAskedForBlocks() throws Exception {
		ConnectionTable table = new ConnectionTable(new DownloadManager(null, null), 10, 4);
		Peer open = new Peer(7010, false);
		assertTrue(table.insert(open));
		assertTrue(table.insert(new Peer(7011, true)));
		assertEquals(1, table.getPeersForDownload().size());
		assertSame(open, table.getPeersForDownload().get(0));
	}

	@Test
	public void aRateForgetsWhatArrivedAFullCycleAgo() throws Exception {
		// slots of one second over a period of one second: three slots in the cycle
		PeerStats stats = new PeerStats(0, 1000, 1);
		long t = System.currentTimeMillis() / 1000 + 1;
		Thread.sleep(t * 1000 - System.currentTimeMillis());
		stats.receivedBytes(1000);
		// the first bytes after an idle cycle land in the same slot
		Thread.sleep((t + 3) * 1000 - System.currentTimeMillis());
		stats.receivedBytes(5);
		Thread.sleep((t + 4) * 1000 - System.currentTimeMillis());
		assertEquals(5, stats.getDownloadRate());
	}

	private PeerConnection optimistic(DownloadManager dm, Peer[] peers) {
		PeerConnection found = null;
		for (Peer p : peers)
			if (dm.isOptimisticUnchoke(p)) {
				assertTrue(found == null);
				found = p;
			}
		assertTrue(found == peers[4] || found == peers[5]);
		return found;
	}
}
