package jalveRia.network;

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

public class GTSocketSimple implements GTSocket {

	long bytesSent = 0;
	long bytesRecv = 0;

	private Socket sck;
	
	// Our logger..
	private static Logger logger = Logger.getLogger(GTSocketSimple.class);
	
	public boolean initialize() {
		sck = new Socket();
		return true;
	}
	
	public boolean initialize(SocketChannel incoming) {
		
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
		/*
		 *  Does nothing, no secure checking implemented
		 */
		return true;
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
		
		byte[] header = new byte[(Integer.SIZE/Byte.SIZE)];
		ByteBuffer headerBuffer = ByteBuffer.wrap(header);
		headerBuffer.putInt(src.limit());
		addBytesSent(header.length);
		sck.getOutputStream().write(headerBuffer.array(), 0, headerBuffer.limit());
		
		addBytesSent(src.limit());
		sck.getOutputStream().write(src.array(), 0, src.limit());
		
		return src.limit();
	}

	
	/**
	 * Wait for a complete incoming packet. 
	 * Depending on the implementation might be used to 
	 * workaround socket hidden buffering optimizations. 
	 * 
	 * @return Buffer holding the received packet
	 */
	@Override
	public ByteBuffer recv() throws IOException {
		
		if ( sck == null ) {
			throw new IOException( "null SocketChannel and Socket" );
		}
		
		ByteBuffer dst = null;
		int bytesRead = 0;
		int byteOffset = 0;
		int packetLength = 0;
		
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
			packetLength = headerBuffer.getInt();
			logger.trace("Received header announces a " + packetLength + " bytes message" );
			if ( packetLength < 0 || packetLength > MAX_MESSAGE ) {
				throw new IOException("Invalid packet length in header: " + packetLength);
			}

			bytesRead = 0;
			byteOffset = 0;
			dst = ByteBufferPool.getInstance().getFreeBuffer(packetLength);
			
			/**
			 * Be sure to read all remaining the packet							
			 */
			while ( byteOffset < packetLength ) {
				bytesRead = sck.getInputStream().read(dst.array(), byteOffset, packetLength - byteOffset); 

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

		
		dst.limit(packetLength);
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
