package jalveRia.rls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class which provides a few useful methods for the client.
 *
 */
public class Util {


	/**
	 * This function gets a value in a String, and returns its
	 * hash as a hex string.
	 * @param value
	 * @param type the digest algorithm
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String hashvalue(String value, String type) throws NoSuchAlgorithmException {

		MessageDigest md =  MessageDigest.getInstance(type); // e.g. "MD5"
		md.reset();
				
		// getBytes() uses the platform default charset, so non-ASCII input can hash differently on
		// different platforms.
		md.update( value.getBytes() );
		
		return GTAttributes.bytesToHex(md.digest());
	}


	/**
	 * Returns true if the value is a MD5 hash, false otherwise.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isMD5Hash(String value) {
		
		// Only the length of 32 and letters or digits are checked.
		if( value == null || 
			value.length() != 32 || 
			!value.matches("[A-Za-z0-9]+")) {
			return false;
		}
		
		return true;
	}

}
