package jalveRia.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PieceAvailabilityTest {

	/** The self-test spreads peers over four runs of the pieces, whatever their number */
	@Test
	public void theSelfTestRunsOnFivePieces() {
		PieceAvailability availability = new PieceAvailability(5);
		availability.test();
		assertEquals(5, availability.getAvailablePieces());
		// the last run draws 0 peers one time in ten: over 50 runs, piece 4 gets some
		boolean lastPieceOffered = false;
		for (int run = 0; run < 50 && !lastPieceOffered; run++) {
			availability.test();
			for (Object unit : availability._piecesAvailable)
				lastPieceOffered |= unit.toString().matches(".*=\\( 4 +\\d+ +[1-9].*");
		}
		assertTrue(lastPieceOffered);
	}
}
