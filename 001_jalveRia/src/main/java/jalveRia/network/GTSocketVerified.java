package jalveRia.network;

import jalveRia.gsi.GridSecurity;
import jalveRia.struct.ByteBufferPool;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.gssapi.GSSConstants;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.GssSocketFactory;
import org.gridforum.jgss.ExtendedGSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;

public class GTSocketVerified implements GTSocket {

	// Our logger..
	private static Logger logger = Logger.getLogger(GTSocketVerified.class);

	long bytesSent = 0;
	long bytesRecv = 0;

	public GTSocketVerified(){}

	private GSSCredential sckCred;
	private Socket sck;
	private GSSManager sckManager;
	private ExtendedGSSContext sckContext;

	public boolean initialize() {
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ) return false;

		sck = new Socket();
		return true;
	}

	public boolean initialize(SocketChannel incoming) {
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ) return false;

		SocketChannel sckChannel;

		try {
			if ( incoming == null ) {
				sckChannel = SocketChannel.open();
			}
			else {
				sckChannel = incoming;
			}
		}catch (Exception e) {
			logger.error(e);
			return false;
		}
		sck = sckChannel.socket();
		return true;
	}


	public boolean initialize(Socket incoming) {
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ) return false;

		if ( incoming == null ) {
			sck = new Socket();
		}
		else {
			sck = incoming;
		}

		return true;
	}

	@Override
	public final void bind(SocketAddress bindpoint) throws IOException {
		if ( sck != null ) {
			sck.bind(bindpoint);
		}
	}


	@Override
	public final void connect(SocketAddress endpoint, int timeout)
	throws IOException {
		if ( sck != null ) {
			sck.connect(endpoint, timeout);
		}
	}

	@Override
	public final void close() throws IOException {
		if ( sck != null ) {
			sck.close();
		}
	}

	@Override
	public boolean handshake(boolean isClient) {
		// Perform GSI initial handshaking

		try {
			sckManager = new GlobusGSSManagerImpl();
			// Create context
			sckContext = null;

			sckContext = (ExtendedGSSContext) sckManager.createContext(sckCred);
			logger.trace("GSI: Context created");

			// Set mode and options

			sckContext.setOption(GSSConstants.GSS_MODE, GSIConstants.MODE_GSI);
			sckContext.setOption(GSSConstants.REJECT_LIMITED_PROXY, Boolean.TRUE);
			sckContext.setOption(GSSConstants.REQUIRE_CLIENT_AUTH, Boolean.TRUE);

			logger.trace("GSI: Context options added");

			// Disable confidentiality (i.e, only enable integrity)

			sckContext.requestInteg(true);
			sckContext.requestMutualAuth(true);
			sckContext.requestReplayDet(true);
			sckContext.requestSequenceDet(true);
			sckContext.requestConf(false);

			logger.trace("GSI: Integrity options added");

			Socket tmpsck = sck;

			tmpsck = GssSocketFactory.getDefault().createSocket(tmpsck, null, 0, sckContext);

			logger.trace("GSI: GssSocket created");

			((GssSocket) tmpsck).setUseClientMode(isClient);
			((GssSocket) tmpsck).setWrapMode(GSIConstants.MODE_GSI);

			logger.trace("GSI: GssSocket options added");

			// Start handshake with the  prior GSSSocket
			((GssSocket)tmpsck).startHandshake();

			logger.trace("GSI: Handshake finished");

			logger.info("GSI Initiator : " + sckContext.getSrcName());
			logger.info("GSI Acceptor  : " + sckContext.getTargName());
			logger.info("GSI Lifetime  : " + sckContext.getLifetime());
			logger.info("GSI Privacy   : " + sckContext.getConfState());

			return true;

		} catch (Exception e) {
			logger.error("GSI: error " + e);

			return false;
		}

	}

	@Override
	public final InetAddress getInetAddress() {
		if ( sck != null ) {
			return sck.getInetAddress();
		}

		return null;
	}

	@Override
	public final InetAddress getLocalAddress() {
		if ( sck != null ) {
			return sck.getLocalAddress();
		}

		return null;
	}

	@Override
	public final int getPort() {
		if ( sck != null ) {
			return sck.getPort();
		}

		return -1;
	}

	@Override
	public final int getLocalPort() {
		if ( sck != null ) {
			return sck.getLocalPort();
		}

		return -1;
	}

	@Override
	public final SocketAddress getRemoteSocketAddress() {
		if ( sck != null ) {
			return sck.getRemoteSocketAddress();
		}

		return null;
	}

	@Override
	public final SocketAddress getLocalSocketAddress() {
		if ( sck != null ) {
			return sck.getLocalSocketAddress();
		}

		return null;
	}


	@Override
	public final boolean isBound() {
		if ( sck != null ) {
			return sck.isBound();
		}

		return false;
	}


	@Override
	public final boolean isClosed() {
		if ( sck != null ) {
			return sck.isClosed();
		}

		return true;
	}

	@Override
	public final boolean isConnected() {
		if ( sck != null ) {
			return sck.isConnected();
		}

		return false;
	}


	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		if ( sck != null ) {
			sck.setSoTimeout(timeout);
		}
	}

	@Override
	public int getSoTimeout() throws SocketException {
		if ( sck != null ) {
			return sck.getSoTimeout();
		}
		else {
			return -1;
		}
	}

	/**
	 * Send a buffer over the socket.
	 * This might be implemented to workaround socket hidden buffering optimizations. 
	 * Therefore, depending on the real socket implementation ByteBuffers might be
	 * actually sent covering more than one TCP transmission.
	 * 
	 * @param src Buffer to send 
	 * @return Amount of bytes sent
	 */
	@Override
	public int send(ByteBuffer src) throws IOException {
		if ( sck == null ) {
			throw new IOException( "null SocketChannel and Socket" );
		}


		MessageProp mProp = new MessageProp(0, sckContext.getConfState());
		byte[] tok = null;

		// Now the buffer should be GSS wrapped

		logger.trace("send buffer size [" + src.limit() + "]");
		try {
			// the sending and the receiving thread share the context
			synchronized (sckContext) { tok = sckContext.wrap(src.array(), 0, src.limit(), mProp); }
		}catch (GSSException gsse){
			logger.error("Error wrapping up the message");
			gsse.printStackTrace();
			throw new IOException("Error wrapping up the message", gsse);
		}
		logger.trace("send wrapped buffer size [" + tok.length + "]");

		byte[] header = new byte[(Integer.SIZE/Byte.SIZE)];
		ByteBuffer headerBuffer = ByteBuffer.wrap(header);
		headerBuffer.putInt(tok.length);
		addBytesSent(header.length);
		sck.getOutputStream().write(headerBuffer.array(), 0, headerBuffer.limit());

		addBytesSent(src.limit());
		sck.getOutputStream().write(tok, 0, tok.length);

		// We return the original amount of bytes sent ...
		return src.limit();
	}


	/**
	 * Wait for a complete incoming packet. 
	 * Depending on the implementation might be used to 
	 * workaround socket hidden buffering optimizations. 
	 * 
	 * @return Buffer holding the unwrapped received packet
	 */
	@Override
	public ByteBuffer recv() throws IOException {
		if ( sck == null ) {
			throw new IOException( "null SocketChannel and Socket" );
		}

		MessageProp mProp = new MessageProp(0, sckContext.getConfState());
		byte[] tok = null;
		ByteBuffer buffer = null;

		int bytesRead = 0;
		int byteOffset = 0;

		try {
			/**
			 * It's mandatory to make sure we wait for the whole message (that is,
			 * the positive bytes on a read operation equals the packet length
			 */
			byte[] header = new byte[(Integer.SIZE/Byte.SIZE)];
			bytesRead = 0;
			byteOffset = 0;

			/**
			 * Be sure to read all header
			 */
			while ( byteOffset < header.length ) {
				bytesRead = sck.getInputStream().read(header, byteOffset, header.length - byteOffset );

				if ( bytesRead < 0 ) {
					throw new EOFException("Connection closed by peer");
				}
				if ( bytesRead > 0 ) {
					byteOffset += bytesRead;
				}
			}
			addBytesRecv( header.length );

			/**
			 * Now use the information of the header to read the following up bytes 
			 */
			ByteBuffer headerBuffer = ByteBuffer.wrap(header);
			int packetLength = headerBuffer.getInt();
			logger.trace("Received header announces a " + packetLength + " bytes message" );
			if ( packetLength < 0 || packetLength > MAX_MESSAGE ) {
				throw new IOException("Invalid packet length in header: " + packetLength);
			}

			bytesRead = 0;
			byteOffset = 0;
			// Add 64 bytes "just for sure"
			buffer = ByteBufferPool.getInstance().getFreeBuffer((packetLength) + 64);

			/**
			 * Be sure to read all remaining the packet							
			 */
			while ( byteOffset < packetLength ) {
				bytesRead = sck.getInputStream().read(buffer.array(), byteOffset, packetLength - byteOffset); 

				if ( bytesRead < 0 ) {
					throw new EOFException("Connection closed by peer");
				}
				if ( bytesRead > 0 ) {
					byteOffset += bytesRead;
				}	
			}
			addBytesRecv( packetLength );
		}catch (BufferUnderflowException e) {
			logger.error("Erroneous data in header");
		}


		logger.trace("Received wrapped buffer size is " + byteOffset);

		try {
			// the sending and the receiving thread share the context
			synchronized (sckContext) { tok = sckContext.unwrap(buffer.array(), 0, byteOffset, mProp); }
		}catch (GSSException gsse) {
			logger.error("Error unwrapping up an incoming message");
			gsse.printStackTrace();
			throw new IOException("Error unwrapping up an incoming message", gsse);
		}
		ByteBufferPool.getInstance().freeBuffer(buffer);

		// After unwrapping we should have the original received buffer
		logger.trace("Received unwrapped buffer size is " + byteOffset );
		ByteBuffer dst = ByteBuffer.wrap(tok);
		dst.limit(tok.length);
		dst.position(0);

		return dst;		
	}

	synchronized private void addBytesSent( int num ){
		bytesSent += num;
	}

	@Override
	synchronized public long getBytesSent(){
		long value = bytesSent;
		bytesSent = 0;
		return value;
	}

	synchronized private void addBytesRecv( int num ){
		bytesRecv += num;
	}

	@Override
	synchronized public long getBytesRecv (){
		long value = bytesRecv;
		bytesRecv = 0;
		return value;
	}

}
