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
import org.ietf.jgss.GSSManager;

/**
 * GTSocketAuthenticated
 *
 * Socket which is authenticated only
 * no integrity
 * no encryption
 */
public class GTSocketAuthenticated implements GTSocket{
	private static Logger logger = Logger.getLogger(GTSocketAuthenticated.class);
	long bytesSent =0,bytesRecv=0;
	
	private GSSCredential sckCred;
	private Socket 		  sck;
	private GSSManager	  sckManager;
	private ExtendedGSSContext sckContext;
	
	/**
	 * initializes the socket with no associated socketchannel
	 */
	public boolean initialize(){
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ){
			return false;
		}
		
		//generate a socket
		sck = new Socket();
		return true;
	}
	
	/**
	 * initializes a socket with an existing socket channel
	 * @param incoming channel to use, or null to open a new one
	 * @return false if no credential is available or the channel could not be opened
	 */
	public boolean initialize (SocketChannel incoming){
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ){
			return false;
		}
		
		//generate a socket
		SocketChannel sckChannel;
		try{
			if(incoming == null){
				sckChannel = SocketChannel.open();
			}
			else{
				sckChannel = incoming;
			}
		} catch ( Exception e) {
			logger.error(e);
			return false;
		}
		sck = sckChannel.socket();
		return true;
	}
	
	/**
	 * initializes a socket with an existing socket
	 * @param incoming socket to use, or null to create a new one
	 * @return false if no credential is available
	 */
	public boolean initialize (Socket incoming){
		sckCred = GridSecurity.getCredential();
		if ( sckCred == null ){
			return false;
		}
		
		//generate a socket
		if(incoming == null){
			sck = new Socket();
		}
		else{
			sck = incoming;
		}
		return true;
	}
	
	public final void bind(SocketAddress bindpoint) throws IOException { 
		if ( sck != null ){
			sck.bind(bindpoint);
		}
	} 
	public final void connect(SocketAddress endpoint, int timeout) throws IOException { 
		if ( sck != null ){
			sck.connect(endpoint, timeout);
		}
	} 
	public final void close() throws IOException {
		if ( sck != null ){
			sck.close();
		}
	}
	
	
	/**
	 * handshake()- Initiate a handshake
	 * @param isClient True or False, change roles from client/server
	 * @return True of False based on success of handshake
	 */
	public boolean handshake(boolean isClient){
		try{	
			//add options to the context passed with the communications
			sckManager = new GlobusGSSManagerImpl();
			sckContext = null;
			sckContext = (ExtendedGSSContext)sckManager.createContext(sckCred);
			logger.trace("GSI: Context created");
			
			//configure the context to require GSI
			sckContext.setOption(GSSConstants.GSS_MODE,GSIConstants.MODE_GSI);
			sckContext.setOption(GSSConstants.REJECT_LIMITED_PROXY, Boolean.TRUE);
			sckContext.setOption(GSSConstants.REQUIRE_CLIENT_AUTH,  Boolean.TRUE);
			logger.trace("GSI: Context options added");

			//generate a secure socket and send it the options
			Socket tmpsck = sck;
			tmpsck = GssSocketFactory.getDefault().createSocket(tmpsck, null, 0, sckContext);
			logger.trace("GSI: GssSocket created");
			((GssSocket)tmpsck).setUseClientMode(isClient);
			((GssSocket)tmpsck).setWrapMode(GSIConstants.MODE_GSI);
			logger.trace("GSI: GssSocket options added");
			
			((GssSocket)tmpsck).startHandshake(); 
			logger.trace("GSI: Handshake finished");
			
			logger.info( "GSI Initiator : " + sckContext.getSrcName());
			logger.info( "GSI Acceptor  : " + sckContext.getTargName());
			logger.info( "GSI Lifetime  : " + sckContext.getLifetime());
			logger.info( "GSI Privacy   : " + sckContext.getConfState());
			return true;
			
		} catch (Exception e) {
			logger.error("GSI: error " + e);			 
			return false;
		}
	}
	
	
	public final InetAddress getInetAddress(){
		if ( sck != null ){
			return sck.getInetAddress();
		}
		return null;
	}
	public final InetAddress getLocalAddress(){
		if ( sck != null ){
			return sck.getLocalAddress();
		}
		return null;
	}
	public final int getPort(){
		if ( sck != null ){
			return sck.getPort();
		}
		return -1;
	}
	public final int getLocalPort(){
		if ( sck != null ){
			return sck.getLocalPort();
		}
		return -1;
	}
	public final SocketAddress getRemoteSocketAddress(){
		if ( sck != null ){
			return sck.getRemoteSocketAddress();
		}
		return null;
	}
	public final SocketAddress getLocalSocketAddress(){
		if ( sck != null ){
			return sck.getLocalSocketAddress();
		}
		return null;
	}
		
	/* states */
	public final boolean isBound (){
		if ( sck!= null ){
			return sck.isBound();
		}
		return false;
	}
	public final boolean isClosed (){
		if ( sck != null ){
			return sck.isClosed();
		}
		return true;
	}
	public final boolean isConnected (){
		if ( sck != null ){
			return sck.isConnected();
		}
		return false;
	}
	
	/* timeouts */
	public void setSoTimeout(int timeout) throws SocketException {
		if ( sck != null ){
			sck.setSoTimeout(timeout);
		}
	}
	public int getSoTimeout() throws SocketException {
		if ( sck != null ){
			return sck.getSoTimeout();
		}
		return -1;
	}
	
	
	/**
	 * send()- Send the contents of a ByteBuffer over the Sockect instance
	 * 
	 * @param src which is the source ByteBuffer to write to the channel
	 * @return number of bytes which were written from src
	 */
	public int send(ByteBuffer src) throws IOException {
		if ( sck == null ) {
			throw new IOException("null SocketChannel and Socket");
		}
		
		// get header prepare it
		byte[] header = new byte[Integer.BYTES];
		ByteBuffer headerBuffer = ByteBuffer.wrap(header);
		headerBuffer.putInt(src.limit());
		
		addBytesSent(header.length);
		sck.getOutputStream().write(headerBuffer.array(), 0, headerBuffer.limit());
			
		addBytesSent(src.limit());
		sck.getOutputStream().write(src.array(), 0, src.limit());
		return src.limit();
	}
	
	/**
	 * recv()- This is a blocking read from a channel
	 * @return which is a new ByteBuffer read from the source
	 */
	public ByteBuffer recv() throws IOException {
		if ( sck == null ) {
			throw new IOException("null SocketChannel and Socket");
		}
		
		ByteBuffer dst = null;
		int bytesRead = 0, byteOffset = 0, packetLength =0;
		
		try {
			byte[] header = new byte[Integer.BYTES];
			bytesRead = 0;byteOffset = 0;
			while ( byteOffset < header.length ){
				bytesRead = sck.getInputStream().read(header, byteOffset, header.length - byteOffset);
				if ( bytesRead < 0){
					throw new EOFException("Connection closed by peer");
				}
				if ( bytesRead > 0){
					byteOffset += bytesRead;
				}
			}
			addBytesRecv(header.length);
			ByteBuffer headerBuffer = ByteBuffer.wrap(header);
			packetLength = headerBuffer.getInt();
			logger.trace("Received header announces a " + packetLength + " bytes message");
			if ( packetLength < 0 || packetLength > MAX_MESSAGE ){
				throw new IOException("Invalid message length in header: " + packetLength);
			}
			
			// try read the rest of the data from the input stream
			bytesRead = 0; byteOffset = 0;
			dst = ByteBufferPool.getInstance().getFreeBuffer(packetLength + 64);
			while ( byteOffset < packetLength ){
				bytesRead = sck.getInputStream().read(dst.array(), byteOffset, packetLength - byteOffset );
				if ( bytesRead < 0){
					throw new EOFException("Connection closed by peer");
				}
				if ( bytesRead > 0){
					byteOffset += bytesRead;
				}
			}
			addBytesRecv(packetLength);
			
			
		} catch (BufferUnderflowException e){
			logger.error("Erroneous data in header");
		} 
	
		
		// generate the return
		dst.limit(packetLength);
		dst.position(0);
		return dst;
		
	}
	
	private synchronized void addBytesSent(int num){
		bytesSent += num;
	}
	synchronized public long getBytesSent(){
		long value = bytesSent;
		bytesSent = 0;
		return value;
	}
	private synchronized void addBytesRecv(int num){
		bytesRecv += num;
	}
	synchronized public long getBytesRecv(){
		long value = bytesRecv;
		bytesRecv = 0;
		return value;	
	}

}
