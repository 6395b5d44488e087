package jalveRia.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jalveRia.Request;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The byte accounting of a piece of 40 bytes in blocks of 16 (16 + 16 + 8) as the download
 * manager drives it: request, free again, receive, write, discard.
 */
public class PieceTest {

	private List<Request> requestAll(Piece piece) {
		List<Request> requests = new ArrayList<Request>();
		Request req;
		while ((req = piece.findBlockToDownload(false, null)) != null)
			requests.add(req);
		return requests;
	}

	@Test
	public void requestingEveryBlockLeavesNothingToRequestOutsideEndgame() {
		Piece piece = new Piece(3, 40, 16);
		assertTrue(piece.isFree());
		assertTrue(piece.hasBlockToDownload(false));

		List<Request> requests = requestAll(piece);
		assertEquals(3, requests.size());
		int covered = 0;
		for (Request r : requests) {
			assertEquals(3, r.getIndex());
			assertEquals(covered, r.getOffset());
			covered += r.getSize();
		}
		assertEquals(40, covered);

		// every byte is requested: the download manager must not pick this piece again
		assertFalse(piece.isFree());
		assertFalse(piece.hasBlockToDownload(false));
		// in endgame a requested block may go out a second time
		assertTrue(piece.hasBlockToDownload(true));
		assertNotNull(piece.findBlockToDownload(true, null));
	}

	@Test
	public void aFreedBlockIsRequestedAgain() {
		Piece piece = new Piece(0, 40, 16);
		requestAll(piece);

		assertTrue(piece.setBlockFree(16, 16));
		assertTrue(piece.isBlockFree(16, 16));
		assertTrue(piece.hasBlockToDownload(false));
		Request again = piece.findBlockToDownload(false, null);
		assertEquals(16, again.getOffset());
		assertEquals(16, again.getSize());
		assertFalse(piece.hasBlockToDownload(false));
		assertNull(piece.findBlockToDownload(false, null));
	}

	@Test
	public void receivedAndWrittenBlocksCompleteThePieceAndSetFreeDiscardsIt() {
		Piece piece = new Piece(0, 40, 16);
		List<Request> requests = requestAll(piece);

		Request first = requests.get(0);
		// a block is written only after it was received (pending)
		assertFalse(piece.setBlockDownloaded(written(first)));
		for (Request r : requests) {
			assertTrue(piece.setBlockPending(r.getOffset(), r.getSize(), null));
			assertFalse(piece.isDownloaded());
			assertTrue(piece.setBlockDownloaded(written(r)));
		}
		// data for a block already written is refused
		assertFalse(piece.setBlockPending(first.getOffset(), first.getSize(), null));
		assertTrue(piece.isDownloaded());
		assertEquals(40, piece.getCompletedBytes());
		assertEquals(100, piece.completedRatio());
		assertFalse(piece.hasBlockToDownload(true));

		// a piece that failed its hash check is discarded whole
		assertTrue(piece.setBeingChecked());
		assertFalse(piece.setBeingChecked());
		piece.setFree();
		assertTrue(piece.isFree());
		assertEquals(0, piece.getCompletedBytes());
		assertEquals(3, requestAll(piece).size());
	}

	private DiskRequest written(Request r) {
		return new DiskRequest(r.getIndex(), r.getOffset(), ByteBuffer.allocate(r.getSize()), null);
	}
}
