package jalveRia.struct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PieceAvailabilityTest {

	/** The self-test spreads peers over four runs of the pieces, whatever their number */
	@Test
	public void theSelfTestRunsOnFivePieces() {
		PieceAvailability availability = new PieceAvailability(5);
		availability.test();
		assertEquals(5, availability.getAvailablePieces());
	}
}
