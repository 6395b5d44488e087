/*
 * Accepts incoming peer connections on a TCP port and hands each one that passes a chain of
 * handshakes to the download it names. init binds the listening socket, moving to the next port
 * after a failed bind, and must run before the thread starts, since run uses the socket and the
 * security flags it stores. run loops on accept and wraps each socket in a GTSocket. For each
 * connection, handshake finds the DownloadManager by info hash and exchangeURIs swaps peer URIs
 * before addPeer; any failed step closes that connection and waits for the next. stopServer ends
 * the loop by clearing noProblem and closing the listening socket.
 */
package jalveRia.serverSideConnection;

import jalveRia.DownloadManager;
import jalveRia.messages.Handshake;
import jalveRia.messages.Messages;
import jalveRia.network.GTSocket;
import jalveRia.network.GTSocketFactory;
import jalveRia.struct.ByteBufferPool;
import jalveRia.struct.GTURI;

import priraVel.ApplicationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class Server extends Thread{
	Logger logger = Logger.getLogger(Server.class);	
	private ApplicationManager _appManager;
    private int serverPort;
    private ServerSocket serverSck;
    /**
     * Stays true while the server may accept; a failed init or stopServer sets it false, and run
     * checks it on entry and on every pass of its loop.
     */
    private boolean noProblem;
    /**
     * Set by handshake from the peer's message and passed to addPeer in run for the same
     * connection; connections are processed one after another on this thread.
     */
    private double remoteHandle=-1;	
    private boolean authentication, integrity, encryption;
    
    public Server(ApplicationManager manager, int port){
    	this.serverPort = port;
    	this.serverSck = null;
    	this.noProblem = true;
    	this._appManager = manager;
    }
            
    /**
     * Returns the port actually bound, or 0 on failure. Example: starting at 8000 with 8000 taken,
     * the bind throws, the port becomes 8001 and the loop tries again. Because count is tested
     * before it is incremented, the loop makes at most 52 attempts.
     */
    public int init(boolean authentication, boolean integrity, boolean encryption){
    	this.authentication = authentication;
    	this.integrity = integrity;
    	this.encryption = encryption;
    	int count = 0;
    	do{
    		try{
    			serverSck = new ServerSocket();
    			serverSck.bind(new InetSocketAddress(serverPort));
    		}catch(IOException ioe){
    			try{ serverSck.close(); }catch(IOException e){}
    			int oldport = serverPort;
    			serverPort = serverPort + 1;
    			logger.warn("Error binding server socket in port " +oldport+", trying port " + serverPort);
    			logger.trace(ioe.getStackTrace());
    		}catch(Exception e){
                logger.error("Error binding server socket" +e);
        		serverSck = null;
        		noProblem = false;
        		return 0;
        	}	  
    	}while(count++ <= 50 && !serverSck.isBound());
    	
    	// Every attempt failed, so serverPort is reset to 0 and both the return value and getPort
    	// report 0.
    	if(!serverSck.isBound()){
            logger.error("Error binding server socket");
    		serverSck = null;
    		serverPort = 0;
    		noProblem = false;
    	}else{
    		logger.info("GT Server: Running on port " + serverPort);
    	}

    	
		return serverPort;
    }
            
    public void run(){
    	if(noProblem == false)
        	return;
    	

        logger.info("GT Server: Ready to accept incoming connections");
    	while(noProblem){
    		try{
    			Socket sckClient = serverSck.accept();

        		if(sckClient != null){
        			String remotehost = sckClient.getInetAddress().getHostAddress();
        			int remoteport = sckClient.getPort();
        			String LOGPREFIX = "["+remotehost+":"+remoteport+"]";
        			logger.debug("GT Server: "+LOGPREFIX+" Incoming connection");        			
        			
        			GTSocket gtSck = GTSocketFactory.getGTSocket(authentication, integrity, encryption);
        			
        			// Transport setup comes first, then the socket-level handshake in server mode
        			// (false), then the application handshake. Each failure closes the socket and
        			// continues with the next accept.
        			if(!gtSck.initialize(sckClient)){
        				sckClient.close();
        				logger.trace(LOGPREFIX + " socket initialiazed failed");
        				continue;
        			}
                    
                    if(!gtSck.handshake(false)){
        				gtSck.close();
        				logger.trace(LOGPREFIX + " socket GSI handshake failed");
        				continue;        				
        			}
                    
        			DownloadManager dl = handshake(gtSck);
        			if(dl==null) {
        				gtSck.close();
        				logger.trace(LOGPREFIX + " socket handshake failed");
        				continue;
        			}
        			
        			GTURI remoteURI = exchangeURIs(gtSck, dl.getRLS().getPFN());
        			if(remoteURI == null){
        				gtSck.close();
        				logger.trace(LOGPREFIX + " socket handshake failed");
        				continue;
        			}
        			
                    // addPeer can still refuse the connection, in which case the socket is closed
                    // here rather than kept.
                    if(!dl.addPeer(gtSck, remoteURI, this.remoteHandle)){
        				gtSck.close();
        				logger.trace(LOGPREFIX +  " socket closed");
        				continue;
        			}else{
        				logger.trace(LOGPREFIX +  " socket added");
        			}   			            			
        		}
    		}catch(IOException ioe){
    			ioe.printStackTrace();
    			logger.warn("GT Server: An error occured : " +ioe);
    	        stopServer();
    		}    		
    	}
    	
        logger.info("GT Server: Stopped");
    }
    
    
    /**
     * A second call finds the socket closed and returns. Closing the socket makes the blocked
     * accept in run throw, which ends the loop.
     */
    public synchronized void stopServer(){
    	
    	if(serverSck.isClosed()){
    		return;
    	}
    	
    	noProblem = false;
    	try{
        	logger.info("GT Server: Stopping normal operations");
        	serverSck.close();    		
    	}catch(Exception e){
        	logger.info("GT Server: Error catched while stopping operation: "+e);
    	}
    }
    
    public int getPort(){
    	return serverPort;
    }
   
    
    /**
     * Reads the peer's handshake, finds the download by its info hash and answers with a handshake
     * carrying the same info hash and the peer's handle. Returns null when the info hash is
     * unknown or any step throws; run treats null as a failed connection.
     */
    private DownloadManager handshake(GTSocket socket){
    	Handshake local=null, remote=null;
    	String LOGPREFIX = "["+socket.getInetAddress().getHostAddress()+":"+socket.getPort()+"]";
    	logger.trace(LOGPREFIX +" Hanshake started");
    	
    	try{    		
    		ByteBuffer buffer = socket.recv();
    		logger.trace(LOGPREFIX +" got handshake");
        
    		remote = new Handshake(buffer);
    		logger.trace(LOGPREFIX +" parsed handshake");
    		
    		// The info hash bytes become a String in the platform default charset, and that String
    		// is the lookup key passed to ApplicationManager.
    		String remoteInfoHash = new String(remote.getInfoHash());
    		logger.trace(LOGPREFIX +" got remote info_hash " + remoteInfoHash);
			
        	DownloadManager dl = _appManager.getDownloadManager(remoteInfoHash);
        	if (dl == null){
                logger.warn(LOGPREFIX +" info_hash unregognised");
                return null;
        	}
        	
        	logger.trace(LOGPREFIX +" got dlmanager");
        	
        	remoteHandle = remote.getHandle();
        	
        	local = new Handshake(remoteInfoHash, remoteHandle); 
        	logger.trace(LOGPREFIX +" got local info_hash");    			
        	
        	socket.send(local.getBuffer());        		
        	logger.trace(LOGPREFIX +" handshake msg sent");
        	// The reply buffer goes back to the pool only after send has used it.
        	ByteBufferPool.getInstance().freeBuffer(local.getBuffer());   
        	logger.trace(LOGPREFIX +" Hanshake finished");
        	return dl;
        }catch(Exception e){
    		logger.error(e);
        	return null;
        }
    }
    
    
    /**
     * The peer speaks first: its URI message is read and checked before this side sends its own.
     * Returns the parsed remote URI, or null on a bad header, an unparsable URI or any exception.
     */
    private GTURI exchangeURIs(GTSocket socket, String localpfn){
		String LOGPREFIX = "["+socket.getInetAddress().getHostAddress()+":"+socket.getPort()+"]";
		logger.trace(LOGPREFIX +" URI EXCHANGE started");
		try{
			ByteBuffer buffer = socket.recv();
			logger.trace(LOGPREFIX +" got URI");
			
			// Layout read here: a 4-byte length, one command byte that must equal 11, then the URI
			// string.
			int length = buffer.getInt();	
			if(length < 0){
				logger.trace(LOGPREFIX +" erroneous length in message");
				return null;
			}
			
			byte cmd = buffer.get();
			if(cmd != 11){
				logger.trace(LOGPREFIX +" erroneous cmd in message");
				return null;
			}
			
			GTURI tmpuri = null;
			tmpuri = GTURI.parseGTURI(Messages.getString(buffer));
        	logger.debug(LOGPREFIX+" Remote peer has sent his URI: "+tmpuri);
            
			if(tmpuri == null)
				return null;
				
			logger.trace(LOGPREFIX +" parsed URI");

			Messages msg = new Messages();
        	msg.uri(localpfn);
        	logger.trace(LOGPREFIX +" got URI msg");
        	
            socket.send(msg.getBuffer());
            logger.trace(LOGPREFIX +" URI msg sent");
            ByteBufferPool.getInstance().freeBuffer(msg.getBuffer());   
            logger.trace(LOGPREFIX +" URI EXCHANGE finished");
            return tmpuri;
		}catch(Exception e){
			logger.error(e);
			return null;
		}
    }
    

}
