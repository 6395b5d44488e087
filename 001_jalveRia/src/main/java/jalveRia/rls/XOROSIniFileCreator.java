/*
 * Writes bribeLor.ini in the working directory: a [main] section that lists peers peer0 to
 * peerN-1, then one section per peer that points at the same bootstrap host and port and has a
 * random numeric id. Each id is printed as it is generated. The hex helpers turn bytes into
 * lowercase hex text for buildId.
 */
package jalveRia.rls;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class XOROSIniFileCreator {
	
	public void createIniFile(int nbNodes, String protocol, String port, String http_port, String bootStrapNode) throws IOException {
		
		BufferedWriter bribeLorIni = new BufferedWriter(new FileWriter("bribeLor.ini"));
		
		
		String peers = "";
		// For nbNodes = 3 this gives "peer0, peer1, peer2", with no comma after the last name.
		for(int i=0; i<nbNodes;i++) {
			peers += "peer"+i+(i==nbNodes-1?"":", ");
		}
		
		bribeLorIni.append("[main]\n" +
			"host =\n" +
			"port = "+port+"\n"+
			"protocol = "+protocol+"\n"+
			"http_port = "+http_port+"\n"+
			"verbose = True\n" +
			"input_mode = Interrupt\n" +
			"peers = "+peers+"\n\n");
		
		for(int i=0; i<nbNodes; i++) {
			Random random = new Random();
			// nextInt(900000000) gives 0 to 899999999, so every id has nine digits, from 100000000
			// to 999999999.
			String nodeId = Integer.toString(100000000 + random.nextInt(900000000));
			bribeLorIni.append("[peer"+i+"]\n" +
									"protocol = XOROS\n" +
									"remote = (\""+bootStrapNode+"\","+port+")\n" +
									"id ="+nodeId+"\n"+
									"id_space = 160\n" +
									"alpha = 3\n" +
									"kappa = 20\n" +
									"reply_timeout = 3\n" +
									"node_timeout = 5\n" +
									"bucket_expiration = 3600\n" +
									"data_expiration = 86400\n" +
									"rpc_bits = 32\n" +
									"data_store = :memory:\n" +
									"epsilon = 3\n" +
									"lock_timeout = 5\n" +
									"lock_ban = 120\n" +
									"commit_timeout = 5\n" +
									"yield_timeout = 3\n" +
									"put_timeout = 180\n\n");
		System.out.println(nodeId);
			
		}
		
		bribeLorIni.close();
	}
	
	private String buildId(String string) {
       try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(string.getBytes());
            return bytesToHex(md.digest());
       } catch (NoSuchAlgorithmException e) {
   			e.printStackTrace();
   		}
       return null;   
	}
	
	private String bytesToHex(byte[] data) {
		   StringBuffer buf = new StringBuffer();
		   for (int i = 0; i < data.length; i++) {
			  buf.append(byteToHex(data[i]));
		   }
		   return(buf.toString());
	}
	
	/**
	 * High nibble first; the mask undoes sign extension: byte 0xAF becomes int 0xFFFFFFAF, >>> 4
	 * gives 0x0FFFFFFA, and & 0x0F gives 0xA, so the result is "af".
	 */
	private String byteToHex(byte data) {
	   StringBuffer buf = new StringBuffer();
	   buf.append(toHexChar((data >>> 4) & 0x0F));
	   buf.append(toHexChar(data & 0x0F));
	   return buf.toString();
	}
	
	private char toHexChar(int i) {
	   if ((0 <= i) && (i <= 9)) {
	     return (char)('0' + i);
	   } else {
	     return (char)('a' + (i-10));
	   }
	}
	

	public static void main(String[] args) {
		XOROSIniFileCreator ini = new XOROSIniFileCreator();
		try {
			ini.createIniFile(30, "UDP", "10000", "8081", "203.0.113.10");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
