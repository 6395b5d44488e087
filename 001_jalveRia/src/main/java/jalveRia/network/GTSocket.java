package jalveRia.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * GTSocket. Network layer for all peer to peer communications.
 * All messages passed through this socket are prepended 
 * by 4 bytes representing the lenght of the message 
 * 
 * This is an interface for all sockets
 */

public interface GTSocket {
	
	/**
	 * Largest length a message header may announce. The largest messages sent are a piece message
	 * (13 bytes and one block of block.size, 16 kB by default), a bitfield (5 bytes and a bit a
	 * piece) and a control list; 64 MB holds each, wrapped or not, with room to spare.
	 */
	public static final int MAX_MESSAGE = 64 * 1024 * 1024;

	public boolean 		initialize(SocketChannel incoming);
	public boolean 		initialize (Socket incoming);
	public boolean 		initialize ();

	
	/*basic socket functions*/
	abstract void 		bind 				    (SocketAddress bindpoint) throws IOException; 
	abstract void 		connect 			    (SocketAddress endpoint, int timeout) throws IOException; 
	abstract void 		close 					() throws IOException;
	
	abstract boolean	handshake			    (boolean isClient);
	
	/* getters */
	abstract InetAddress 	getInetAddress		();
	abstract InetAddress 	getLocalAddress		();
	abstract int 			getPort				();
	abstract int 			getLocalPort		();
	
	abstract SocketAddress  getRemoteSocketAddress();
	abstract SocketAddress  getLocalSocketAddress();
		
	/* states */
	abstract boolean 	isBound  ();
	abstract boolean 	isClosed ();
	abstract boolean 	isConnected ();
	
	/* timeouts */
	abstract void       setSoTimeout(int timeout) throws SocketException;
	abstract int		getSoTimeout() throws SocketException;
	
	
	/**
	 * send()- Send the contents of a ByteBuffer over the Sockect instance
	 * 
	 * @param src which is the source ByteBuffer to write to the channel
	 * @return number of bytes which were written from src
	 */
	public int send(ByteBuffer src) throws IOException;
	
	/**
	 * recv()- This is a blocking read from a channel
	 * @return which is a new ByteBuffer read from the source
	 */
	public ByteBuffer recv() throws IOException;
	
	/**
	 * getBytesSent()- Returns how many bytes the client has sent since the last call
	 * @return value which is bytes written to the channel
	 */
	public long getBytesSent();
	
	/**
	 * getBytesRecv()- Returns how many bytes the client has received since the last call
	 * @return value which is bytes read from the channel
	 */
	public long getBytesRecv();

}
