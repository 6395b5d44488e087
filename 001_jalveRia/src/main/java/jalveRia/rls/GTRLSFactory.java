/*
 * Picks a replica-location client from the scheme at the start of a URL, and reports for the same
 * schemes whether that backend supports hashes. An unknown scheme gives null or false.
 */
package jalveRia.rls;

import org.apache.log4j.Logger;

public class GTRLSFactory {
	
	private static Logger logger = Logger.getLogger(GTRLSFactory.class);
	
	static public GTRLSClient getInstance(String rlsURL){
		
		logger.trace("RLS url = " + rlsURL);
		
		if(rlsURL.matches("^rls://.*"))
			return new GlobusRLS();
		if(rlsURL.matches("^drls://.*"))
			return new DRLS();
		if(rlsURL.matches("^drls2://.*"))
			return new DRLS2();
		if(rlsURL.matches("^https://.*"))
			return new WSDRLS();
		else{
			logger.error("Undefined rls type");
			return null;
		}
	}

	static public boolean supportsHashes(String rlsURL){
		
		logger.trace("RLS url = " + rlsURL);
		
		if(rlsURL.matches("^rls://.*"))
			return false;
		if(rlsURL.matches("^drls://.*"))
			return true;
		if(rlsURL.matches("^drls2://.*"))
			return true;
		if(rlsURL.matches("^https://.*"))
			return true;
		else{
			logger.error("Undefined rls type");
			return false;
		}
	}

}
