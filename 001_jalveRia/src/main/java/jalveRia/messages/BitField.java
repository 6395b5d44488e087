/*
 * Converts between packed flag bytes and a string of '0' and '1' characters, one per bit, keeping
 * both the ByteBuffer and the string. Either constructor fills both, and toString and
 * getByteBuffer only read them.
 */
package jalveRia.messages;

import jalveRia.struct.ByteBufferPool;

import java.nio.ByteBuffer;

public class BitField {
    ByteBuffer buffer;
    StringBuffer strbuf;

    /**
     * Creates a bit field
     *
     * @param buf buffer holding the flag bytes
     */
    public BitField(ByteBuffer buf) {
        buffer = buf;
        strbuf = new StringBuffer(buffer.limit() * 8);

        // Bits are read least significant first by absolute index up to limit(), so byte 0x05
        // becomes "10100000" and the buffer's position is not moved.
        for (int i = 0; i < buffer.limit(); i++) {
            int b = buffer.get(i);

            for (int n = 0; n < 8; n++) {
                int flagbit = (int) Math.pow(2, n);
                if ((b & flagbit) == flagbit) {
                    strbuf.append('1');
                } else {
                    strbuf.append('0');
                }
            }
        }
    }

    /**
     * Creates a bit field
     */
    public BitField(boolean[] booleanBuf) {
        // Ten flags need (10 + 7) / 8 = 2 bytes; the pool is asked for 5 more than that.
        buffer = ByteBufferPool.getInstance().getFreeBuffer(5 + (booleanBuf.length + 7) / 8);
        strbuf = new StringBuffer((booleanBuf.length + 7) / 8 * 8);
        int i = 0;
        for (int k = 0; k < booleanBuf.length; k += 8) {
            // Every bit of b is set or cleared below, so the old byte does not affect the stored
            // value; put then writes at the relative position.
            int b = buffer.get(i++);
            for (int n = 0; n < 8; n++) {
                int flagbit = (int) Math.pow(2, n);
                // Flags past the array end pad the last byte with 0 bits and '0' characters, so
                // the string length is a multiple of 8.
                if (k + n < booleanBuf.length && booleanBuf[k + n]) {
                    b |= flagbit;
                    strbuf.append('1');
                } else {
                    b &= ~flagbit;
                    strbuf.append('0');
                }
            }
            buffer.put((byte) b);
        }
        // Flipping sets the limit to the bytes written and the position to 0, ready for reading.
        buffer.flip();
    }

    /**
     * Return all of the flags as string
     *
     * @return a binary flag bit string
     */
    @Override
    public String toString() {
        return strbuf.toString();
    }

    /**
     * Return the bytebuffer
     *
     * @return bytebuffer
     */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }
}
