/*
 * Common operations of replica-location clients. In DRLS2, a client is first initialized as a seed
 * or a leecher, then queried and updated for peer PFNs, and finally closed.
 */
package jalveRia.rls;

import java.io.IOException;
import java.util.ArrayList;

public interface GTRLSClient{

   	/**
   	 * Integer codes for the Globus RLS and DRLS backends.
   	 */
   	static public class Type{
   		public static final int GlobusRLS = 0;
   		public static final int DRLS = 1;    		
    }
   	
    public boolean initializeSeed(GTAttributes localAttr, String url, String path) throws IOException;
    public boolean initializeLeecher(String UID, String url, String path) throws IOException;
	public void close();
	public ArrayList<String> query() throws IOException ;
	public ArrayList<String> update() throws IOException ;
	public String getUID();
	public String getPFN();
	public GTAttributes getGTAttrs();
}
