package jalveRia.messages;

import jalveRia.PeerState;
import jalveRia.rls.GTAttributes;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.GTURI;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

/**
 * This class generates and parses the handshake message
 */

public class Handshake {
    private ByteBuffer buffer;
    private byte[] protocol = PeerState.PROTOCOL;
    private byte[] reserved = PeerState.RESERVED;
    private byte[] infoHash;
    /**
     * Building and parsing both use 16 info-hash bytes, and handshakeLength assumes this length.
     */
    private int infoHashLength = 16;
    private int peerIdLength = 16;
    private double handle = -1;
    // the trailing 8 bytes hold the double handle
    private int handshakeLength = 1 + protocol.length + reserved.length + infoHashLength + 8;
    private Logger logger = Logger.getLogger(Handshake.class);

    /**
     * Constructor of the Handshake with no handle set
     *
     * @param uid
     *            Info hash from the .torrent info dictionary
     */
    public Handshake(String uid) {
        // -1 marks a handshake sent without a handle.
        this(uid, -1L);
    }

    /**
     * Constructor of the Handshake with the given handle
     *
     * @param uid
     *            Info hash from the .torrent info dictionary
     * @param handle
     *            handle sent within the handshake
     */
    public Handshake(String uid, double handle) {
        this.handle = handle;
        infoHash = GTAttributes.hexToBytes(uid);
        // The length is 1 + protocol + reserved + 16 + 8; for example, a 19-byte protocol and 8
        // reserved bytes give 52.
        buffer = ByteBufferPool.getInstance().getFreeBuffer(handshakeLength);
        // Writing starts at 0 whatever the pooled buffer's position is; limit and position are
        // then set so exactly handshakeLength bytes are readable from the start.
        buffer.position(0);
        buffer.put((byte) protocol.length);
        buffer.put(protocol);
        buffer.put(reserved);
        buffer.put(infoHash);
	// The handle takes the last 8 bytes, in the buffer's byte order.
	buffer.putDouble(this.handle);
        buffer.limit(handshakeLength);
        buffer.position(0);
        logger.trace("Handshake message is " + this);
    }

    /**
     * Parsing reads from buf's current position and needs at least handshakeLength bytes
     * remaining; extra bytes are allowed.
     */
    public Handshake(ByteBuffer buf) throws Exception {
        this.buffer = null;
        if (buf == null) {
            throw new Exception("Handshake failure, buffer is null");
        }
        int start = buf.position();
        int buffersize = buf.remaining();
        if (buffersize < handshakeLength) {
            throw new Exception("Handshake failure, buffer length doesn't match [" + buffersize + "]");
        }
        byte protocolLength = buf.get();
        // The length byte is checked before the protocol bytes are compared.
        if (protocolLength != (byte) protocol.length) {
            throw new Exception("Handshake failure, handshake message error [" + protocolLength + "]");
        }

        byte[] prot = new byte[protocol.length];
        buf.get(prot);
        for (int i = 0; i < protocol.length; i++) {
            if (prot[i] != protocol[i]) {
                throw new Exception("Handshake failure, protocol doesn't match [" +
                        new String(this.protocol) + "]");
            }
        }

        // Reserved bytes are read past and never compared.
        byte[] reserv = new byte[reserved.length];
        buf.get(reserv);

        infoHash = new byte[infoHashLength];
        buf.get(infoHash);

        handle = -1L;
	// Any handle value is accepted, including -1.
	handle=buf.getDouble();
        buf.position(start);
        // A view of the caller's buffer from the handshake's first byte is kept, so getBuffer
        // starts at the handshake and the caller's buffer must not be freed or reused while this
        // object is in use.
        this.buffer = buf.slice();
    }

    /**
     * Returns the identifier of the handshake
     *
     * @return String version of the handshake
     */
    @Override
    public String toString() {
        String protocol = new String(this.protocol);
        String reserved = new String(this.reserved);
        String infohash = GTAttributes.bytesToHex(this.infoHash);

        return new String("(" + this.protocol.length + "," + protocol + "," + reserved + "," + infohash + "," + handle + ")");
    }

    /**
     * Returns the buffer of the handshake
     *
     * @return ByteBuffer representation of a hand-shake
     */
    public ByteBuffer getBuffer() {
        // Every call rewinds to position 0, so each caller reads the handshake from its first
        // byte.
        buffer.position(0);
        return buffer;
    }

    /**
     * Returns the handle of the hand-shake
     *
     * @return handle of the hand-shake
     */
    public double getHandle() {
        return handle;
    }

    /**
     * Returns the key string for the protocol
     *
     * @return byte[] of key string for the protocol
     */
    public byte[] getPstr() {
        return protocol;
    }

    /**
     * Returns key string in bytes for the reserved sequence
     *
     * @return byte[] of key string for a reserved sequence
     */
    public byte[] getReserved() {
        return reserved;
    }

    /**
     * Returns the hash for the information
     *
     * @return hex-string of the info-hash
     */
    public String getInfoHash() {
        return GTAttributes.bytesToHex(infoHash);
    }

    /**
     * Computes a hash of an array of bytes according to the algorithm
     *
     * @param data
     *            array of bytes
     * @return array of bytes which is a hash on back
     */
    private byte[] hash(byte[] data, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            md.update(data);
            byte[] result = md.digest();
            md.reset();
            return result;
        } catch (NoSuchAlgorithmException e) {
            logger.error("NoSuchAlgorithmException caugth, algorithm is " + algorithm);
            // Callers get null for an unknown algorithm.
            return null;
        }
    }

    /**
     * Creates a peer id from the local host and port
     *
     * @return byte[] MD5 hash of host and port
     */
    private byte[] makePeerId() {
        // The MD5 digest of "ip:port" is always 16 bytes long.
        String data = GTURI.getLocalHostIP() + ":" + GTURI.getLocalPort();
        /* We hash this to get a unique id */
        return hash(data.getBytes(), "MD5");
    }

    public static double getRandomHandle() {
        // Math.random is in [0, 1), so the result is never negative and never equals the -1
        // no-handle marker.
        return Math.random() * Double.MAX_VALUE;
    }

    // used basically for testing purposes
    public static void main(String[] args) {
        try {
           GTURI.setLocalHostPort("127.0.0.1", 6881);

            System.out.println("Hanshake started");
            Handshake local = new Handshake("2c7ab85a893283e98c931e9511add182");
            System.out.println(local);
            Handshake remote = null;
            System.out.println("got handshake");
            remote = new Handshake(local.getBuffer());
            System.out.println(remote);
            System.out.println("parsed handshake");
            // remote shares this same buffer, so remote must not be used after the buffer is
            // freed.
            ByteBufferPool.getInstance().freeBuffer(local.getBuffer());
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
