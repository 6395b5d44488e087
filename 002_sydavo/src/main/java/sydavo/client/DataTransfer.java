package sydavo.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.globus.ftp.DataChannelAuthentication;
import org.globus.ftp.GridFTPClient;
import org.globus.ftp.GridFTPSession;
import org.globus.ftp.InputStreamDataSink;
import org.globus.ftp.OutputStreamDataSource;
import org.globus.ftp.Session;
import org.globus.ftp.exception.ClientException;
import org.globus.ftp.exception.ServerException;
import org.globus.ftp.vanilla.TransferState;
import org.globus.gsi.gssapi.auth.Authorization;
import org.globus.gsi.gssapi.auth.HostAuthorization;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * This class is responsible for the transfer of the files to the grid.
 * 
 * 
 */
public class DataTransfer {
	
	/** The host from which the file will retrieved */
	private String remoteHost;
	/** The input stream */
	private InputStream remoteStreamForReading;
	/** The output stream */
	private OutputStream remoteStreamForWriting;
	/** The ftp client */
	private GridFTPClient client;
	/** The url of the remote file */
	private String remoteFileUrl;
	/** The local path of the file */
	private String localFilePath;
	
	/**The constructor 
	 * @param hostName is the host name of the machine that will be connected
	 * @throws ServerException 
	 * @throws IOException 
	 * @throws GSSException 
	 * @throws ClientException 
	 */
	public DataTransfer(String hostName) throws ServerException, IOException, GSSException, ClientException {
		
		// Pick the sub_root host
    	remoteHost = hostName;

    	
		// Hardcoded parameters
		DataChannelAuthentication dcau = null;
		// The data channel is authenticated in SELF mode.
		dcau = DataChannelAuthentication.SELF;
    	int prot =  -1;
    	//  data channel protection level
	    prot = GridFTPSession.PROTECTION_SAFE;
		// SERVER_ACTIVE selects the passive/active setup below. Since it is fixed here, that branch is
		// always taken.
		int localServerMode = Session.SERVER_ACTIVE;
		// binary transfer type
		int transferType = Session.TYPE_IMAGE;
		// Only stream supported
		int transferMode = Session.MODE_STREAM;
		
		// Set the authorization method
		Authorization auth = HostAuthorization.getInstance();
    	
		// Portnumber for the gridftp connection
    	int portNumber = 2811;
	    // NOTE: The protection buffer size ranges from 0-4Mbyte. On change, you have to use reset();
    	client = new GridFTPClient( remoteHost, portNumber );
    	// Set before authenticate() so the host authorization applies to that handshake.
    	client.setAuthorization(auth);

    	// TODO: add support for other types of credentials
    	
    	client.authenticate( ExtendedGSSManager.getInstance().createCredential(GSSCredential.INITIATE_AND_ACCEPT) );
    	// 16384 bytes is 16 KB, within the 0-4 MB range noted above.
    	client.setProtectionBufferSize(16384);
    	client.setType( transferType );
 	    client.setMode( transferMode );
		// Shall we use data authentication?
		client.setDataChannelAuthentication(dcau);

		// Shall we use protection?
		client.setDataChannelProtection(prot);

		
		// See what type of transfer we have
		if( localServerMode == Session.SERVER_ACTIVE ) {
			// The server side listens and the local side connects. Both calls are needed to pair
			// the two ends of the data channel.
			client.setPassive();
			client.setLocalActive();
		}

	}
	
	/**
	 * @param lfn is the url of the file for download from the user and the local file order of the file need to be downloaded   
	 * @throws ClientException 
	 * @throws IOException 
	 * @throws ServerException 
	 */
	public InputStream getRemoteStreamForReading(String lfn) throws ClientException, ServerException, IOException {		
				
				// Downloads use a path relative to the login directory, while uploads use the
				// absolute /home/globus path. The two name the same folder only if the login
				// directory is /home/globus.
				String remoteFile="sydavoFiles/"+lfn;
				
		    	InputStreamDataSink sink = new InputStreamDataSink();
	
		    	// The get runs asynchronously. The caller reads the data from the returned stream
		    	// as it arrives.
		    	client.asynchGet( remoteFile, sink, null );
		    	
				remoteStreamForReading=sink.getInputStream();
				
				
		return this.remoteStreamForReading;		
	}
	

	
	/**
	 * @param localFilePath is the local path of the file whose name is used for the remote upload
	 * @throws ClientException 
	 * @throws IOException 
	 * @throws ServerException 
	 */
	public OutputStream getRemoteStreamForWriting(String localFilePath) throws ServerException, ClientException, IOException {		
						
				this.localFilePath=localFilePath;
		
				// Only the name after the last separator is kept, e.g. /tmp/a/clip.mp4 becomes
				// /home/globus/sydavoFiles/clip.mp4. With no separator, lastIndexOf gives -1 and
				// +1 gives 0, so the whole string is used.
				String remoteFile="/home/globus/sydavoFiles/"+this.localFilePath.substring(this.localFilePath.lastIndexOf(File.separator)+1);

				// 2048 is the source buffer size. Bytes written to the returned stream feed the
				// asynchronous put.
				OutputStreamDataSource source = new OutputStreamDataSource(2048);

				client.asynchPut( remoteFile, source, null );

			  remoteStreamForWriting=source.getOutputStream();
				
		return this.remoteStreamForWriting;		
	}
	
	
	
	/**
	 * @param lfn is the url of the file for download from the user and the local file order of the file need to be downloaded   
	 * @param destFilePath is the local directory the file is written to
	 */
    public void get(String lfn, String destFilePath) {
		

			// The local file takes lfn as its name, joined to destFilePath with the platform
			// separator.
			String remoteFile="sydavoFiles/"+lfn;
	    		String fileName=lfn;


	    		try {
	    			InputStreamDataSink sink = new InputStreamDataSink();
	    			TransferState s = client.asynchGet( remoteFile, sink, null );
	    			FileOutputStream out = new FileOutputStream( destFilePath+File.separator+fileName );

	    			InputStream in = sink.getInputStream();
	    			byte[] buff = new byte[2048];
	    			int bytes = 0;
	    			// Copies in 2048-byte chunks until the sink reports end of stream.
	    			while ( (bytes = in.read(buff)) != -1) {
	    				out.write( buff, 0, bytes );
	    			}
	    			out.close();
	    			in.close();
	    			// Waits for the server to finish only after the stream is drained. Errors are
	    			// printed and not passed to the caller.
	    			s.waitForEnd();
	    		}
	    		catch(ServerException e) {
	    			e.printStackTrace();
	    		}
	    		catch(IOException e) {
	    			e.printStackTrace();
	    		}
	    		catch(ClientException e) {
	    			e.printStackTrace();
	    		}


    }
	
	
	
	/**
	 * @param localFilePath is the local path of the file to upload
	 */
    public void put(String localFilePath) {
	    		
	    		this.localFilePath=localFilePath;
	    	
	    		String remoteFile="/home/globus/sydavoFiles/"+this.localFilePath.substring(this.localFilePath.lastIndexOf(File.separator)+1);



	    		try {
	    			OutputStreamDataSource source = new OutputStreamDataSource(2048);
	    			
	    			// The put starts before the local file is opened. Writes to the source stream
	    			// feed it.
	    			TransferState s = client.asynchPut( remoteFile, source, null );

	    			FileInputStream in = new FileInputStream( this.localFilePath );
	    			OutputStream out = source.getOutputStream();
	    			byte[] buff = new byte[2048];
	    			int bytes = 0;
	    			while ( (bytes = in.read(buff)) != -1) {
	    				out.write( buff, 0, bytes );
	    			}
	    			// Closing out ends the data for the put before waitForEnd waits on it.
	    			out.close();
	    			in.close();
	    			s.waitForEnd();
	    		}
	    		catch(ServerException e) {
	    			e.printStackTrace();
	    		}
	    		catch(IOException e) {
	    			e.printStackTrace();
	    		}
	    		catch(ClientException e) {
	    			e.printStackTrace();
	    		}

    		

    }		
    
    public static void main(String[] args) {
    	
    }
    
}
