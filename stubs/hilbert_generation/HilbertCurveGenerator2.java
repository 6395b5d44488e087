/*
 * Stand-in for hilbert_generation.HilbertCurveGenerator2, which is not served (and no served
 * Hilbert curve library takes 200-bit coordinates): the index of a point on the Hilbert curve
 * through a space of dims dimensions of bits bits each, by Skilling's transpose method
 * ("Programming the Hilbert curve", AIP Conf. Proc. 707, 2004) on BigInteger coordinates.
 */
package hilbert_generation;

import java.math.BigInteger;

public class HilbertCurveGenerator2 {

	private int dims;
	private int bits;

	public HilbertCurveGenerator2(int dims, int bits) {
		this.dims = dims;
		this.bits = bits;
	}

	/**
	 * The Hilbert index, of dims * bits bits, of the point coord. Each coordinate is taken modulo
	 * 2^bits (two's complement for negative values).
	 */
	public BigInteger calc_key(BigInteger[] coord) {
		BigInteger[] x = new BigInteger[dims];
		BigInteger mask = BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
		for (int i = 0; i < dims; i++)
			x[i] = coord[i].and(mask);

		// undo the rotations and reflections, from the top bit down
		for (int q = bits - 1; q > 0; q--) {
			BigInteger p = BigInteger.ONE.shiftLeft(q).subtract(BigInteger.ONE);
			for (int i = 0; i < dims; i++) {
				if (x[i].testBit(q)) {
					x[0] = x[0].xor(p);
				} else {
					BigInteger t = x[0].xor(x[i]).and(p);
					x[0] = x[0].xor(t);
					x[i] = x[i].xor(t);
				}
			}
		}

		// Gray encode
		for (int i = 1; i < dims; i++)
			x[i] = x[i].xor(x[i - 1]);
		BigInteger t = BigInteger.ZERO;
		for (int q = bits - 1; q > 0; q--)
			if (x[dims - 1].testBit(q))
				t = t.xor(BigInteger.ONE.shiftLeft(q).subtract(BigInteger.ONE));
		for (int i = 0; i < dims; i++)
			x[i] = x[i].xor(t);

		// interleave the transposed bits, top bit of x[0] first
		BigInteger index = BigInteger.ZERO;
		for (int q = bits - 1; q >= 0; q--)
			for (int i = 0; i < dims; i++)
				index = x[i].testBit(q) ? index.shiftLeft(1).setBit(0) : index.shiftLeft(1);
		return index;
	}
}
