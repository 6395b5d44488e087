/*
 * Maps three security flags to a GTSocket implementation, returned without any initialize call,
 * checking encryption first, then integrity, then authentication, and falling back to
 * GTSocketSimple when all are false.
 */
package jalveRia.network;

import org.apache.log4j.Logger;

public class GTSocketFactory {
	private static Logger logger = Logger.getLogger(GTSocketFactory.class);

	public static GTSocket getGTSocket(boolean authentication, boolean integrity, boolean encryption){
		logger.debug( "Factory, GTSocket creation (authentication,integrity,encryption)=("+ authentication + "," + integrity + "," + encryption +")");
		// The first true flag wins, so (false,false,true) and (true,true,true) both yield
		// GTSocketEncrypted.
		if ( encryption ){
			return new GTSocketEncrypted ();
		} else if ( integrity ) {
			return new GTSocketVerified ();
		} else if ( authentication ) {
			return new GTSocketAuthenticated ();
		} else {
			return new GTSocketSimple ();
		}
	}
}
