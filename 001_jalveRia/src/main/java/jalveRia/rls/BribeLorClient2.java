package jalveRia.rls;

import jalveRia.properties.GTParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import bribeLor.Message;
import bribeLor.PPServer;
import bribeLor.Result;

/**
 * Client for a DHT reached through one contact point. Each operation sends a Message through
 * PPServer and then waits for the reply that carries the same handle string.
 */
public class BribeLorClient2{

	private Logger logger = Logger.getLogger(BribeLorClient2.class);

	/**
	 * These timeouts and the retry count are static. The values the constructor reads from
	 * configuration therefore apply to every instance, and the last instance built wins.
	 */
	public static int GET_OP_TIMEOUT = 60;
	public static int PUT_OP_TIMEOUT = 120;
	public static int UPDATE_OP_TIMEOUT = 120;
	
	public static int GET_RETRY_COUNT = 3;
	
	private String ppchost; 
	private int ppcport; 
	
	private int localport = 10069;
	private String localhost = null;

	private PPServer ppc = null;
	
	private boolean ppcEnabled = false;

	/**
	 * Returns a value from 0 to Integer.MAX_VALUE-1, used as the request handle that pairs a reply
	 * with its request; e.g. Math.random() = 0.5 gives 1073741823.
	 */
	private static BigInteger getRandomHandle()
	{
		return new BigInteger( (new Integer( (int)(Math.random()*Integer.MAX_VALUE) )).toString() );
	}


	/**
	 * Initializes the architecture. Only a DHT peer contact point is required.
	 * 
	 * @param remotehost
	 * @param remoteport
	 * @param localhost
	 * @throws UnknownHostException 
	 */
	public BribeLorClient2(String remotehost, int remoteport,String localhost) throws UnknownHostException
	{
		// A return of -1 from GTParameters.getInt is treated as "not configured" and keeps the
		// current default.
		int value = -1;

		value = GTParameters.getInt("drls2.timeout.get");
		if( value != -1 ) {
			GET_OP_TIMEOUT = value;
		}
		value = GTParameters.getInt("drls2.timeout.put");
		if( value != -1 ) {
			PUT_OP_TIMEOUT = value;
		}
		value = GTParameters.getInt("drls2.timeout.update");
		if( value != -1 ) {
			UPDATE_OP_TIMEOUT = value;
		}
		
		value = GTParameters.getInt("drls2.retrycount.get");
		if( value != -1 ) {
			GET_RETRY_COUNT = value;
		}
		// The configured port is only a starting value; enablePPC replaces it with whatever
		// ppc.init() returns.
		value = GTParameters.getInt("drls2.localport");
		if( value != -1 ) {
			localport = value;
		}

		
		//Get the contact point host IP.
		ppchost = InetAddress.getByName(remotehost).getHostAddress();
		ppcport = remoteport;
		
		//Get the local IP.
		this.localhost = InetAddress.getByName(localhost).getHostAddress();

				
		//Create new object
		ppc = new PPServer(localport,remotehost,remoteport);
		
		//Start the BribeLor Server Thread!
		if( ! this.ppcEnabled) {
			// ppcEnabled is always false here, so the constructor always starts the server.
			enablePPC();
		}
	}

	public void enablePPC() {
		// The port returned by init() is the one written into every outgoing message as the sender
		// port.
		this.localport = ppc.init();
		this.ppc.start();
		
		this.ppcEnabled = true;
	}

	/* BEGIN OF GET OPERATIONS */

	/**
	 * Get  the value stored in the (key, value) pair of this key.
	 * Results are returned in a String!
	 *  
	 * @param key
	 * @return the value stored in the corresponding key, or null if no result arrived
	 * @throws IOException
	 */
	public String get(String key) throws IOException
	{	
		// Each public operation starts the server lazily if it is not running yet.
		if ( ! ppcEnabled) {
			enablePPC();
		}
		BigInteger handle = getRandomHandle(); 
		Result res;
		
		// Prepare the 1st GET message 
		Message msg = new Message();
		// The key must be hexadecimal, because new BigInteger(key, 16) throws
		// NumberFormatException otherwise; e.g. "1000" becomes 4096.
		msg.GET( this.localhost, new BigInteger( (new Integer(localport) ).toString() ), null,
				this.ppchost, new BigInteger( (new Integer(ppcport) ).toString() ),  handle.toString(), new BigInteger(key, 16) );

		//send the GET request.
		ppc.sendMessage(msg);

		res = null;
		int retry_count = 0;
		// The request is sent once and only the wait is repeated. With the defaults that is up to
		// 3 waits of 60 each. If GET_RETRY_COUNT is 0, no wait happens and null is returned.
		while( res == null && retry_count < GET_RETRY_COUNT) {
			res = ppc.getValue(handle.toString(), GET_OP_TIMEOUT);
			retry_count++;
		}

		if (res == null) {
			return null;
		}
		
		//parse the result..
		return res.getValue();
	}//get


	/* END OF GET OPERATIONS */


	/* BEGIN OF PUT OPERATIONS */

	/**
	 * PUT key, value pairs.
	 * Common usage is to put (transferfilehash, PFN) pairs, i.e. the filehash and the payload of the filehash.
	 * 
	 * @param key
	 * @param xmlFile the value to store
	 * @return true if the put succeeded, false otherwise
	 * @throws IOException
	 */
	public boolean put(String key, String xmlFile) throws HttpException, IOException
	{
		if (! ppcEnabled) {
			enablePPC();
		}
		
		BigInteger handle = getRandomHandle(); 
		Result res;
		// Prepare the 1st PUT message 
		Message msg = new Message();
		msg.PUT(this.localhost,  new BigInteger( (new Integer(localport) ).toString() ), null,
				this.ppchost, new BigInteger( (new Integer(ppcport) ).toString() ),  handle.toString(), new BigInteger(key,16), xmlFile);

		//send the PUT request.
		ppc.sendMessage(msg);

		// A put waits once, with no retry, and a missing reply counts as failure.
		res = ppc.getValue(handle.toString(), PUT_OP_TIMEOUT);
		if (res != null) {
			return res.getSuccess();
		} else {
			return false;
		}
	}

	//================COLLECT-LIKE value list UPDATE OPERATIONS ====================


	/**
	 * Updates the value list of the given key with a single value. The value may carry
	 * a leading + (add) or - (remove) operator; without one it replaces the list.
	 * @param key
	 * @param value
	 * @return the previous list, or null if the value is null or the update failed
	 * @throws IOException
	 */
	public List<String> update( String key, String value ) throws IOException
	{
		//sanity check
		if(value == null) {
			// A null value sends nothing to the DHT.
			return null;
		}
		
		List<String> updatevalues = new ArrayList<String>();
		updatevalues.add(value);
		
		return updateList( key, updatevalues );
	}


	/**
	 * Combines the value list of the existing key with the given values. Possible operations are:
	 * 	a) + means add
	 *  b) - means remove
	 *  c) no operation simply replaces the existing field. 
	 *  
	 * @param key The key to operate on.
	 * @param updatevalues a list containing the values to be added or removed.
	 * @return the previous value.
	 * @throws IOException
	 */
	public ArrayList<String> updateList( String key, List<String> updatevalues ) throws IOException
	{
		if(! ppcEnabled) {
			enablePPC();
		}

		// An empty update list sends nothing and returns null.
		if(updatevalues.size() <= 0) {
			return null;
		}
		
		BigInteger handle = getRandomHandle();
		BigInteger dstID; 
		Result res;

		// Prepare the 1st PUT message 
		Message msg = new Message();
		// First phase: a PUT with a null value. Its reply carries the current value, the ID of the
		// storing node and the RPC that the UPDATE below reuses together with the same handle.
		msg.PUT(this.localhost,  new BigInteger( (new Integer(localport) ).toString() ), null,
				this.ppchost, new BigInteger( (new Integer(ppcport) ).toString() ),  handle.toString(), new BigInteger(key,16), null);

		//send the PUT request.
		ppc.sendMessage(msg);

		res = ppc.getValue(handle.toString(), UPDATE_OP_TIMEOUT);
		if ( res == null ) { //put was unsuccessful... Cancel further update at the DHT storage.
			return null; 
		}

		//prepare for sending subsequent updateonly messages to agreed dstID (the ID of the storing node).
		dstID = res.getID();

		//retrieve the old value into a collection
		ArrayList<String> oldlist = bribeLor.Util.bdecodeList(res.getValue());

		// mklist changes the list it is given in place, so it gets a copy and oldlist stays the
		// previous list.
		List<String> newlist = mklist( new ArrayList<String>(oldlist), updatevalues );
		
		//parse the new list into Message data payload
		String newvalue = bribeLor.Util.bencodeList(newlist);
		
		//prepare the 2nd message after getting the value. Put the selected ID as the destination.
		msg.UPDATE(this.localhost, new BigInteger( (new Integer(localport) ).toString() ), dstID, 
				this.ppchost, new BigInteger( (new Integer(ppcport) ).toString() ), 
				handle.toString(), res.getRPC(),  new BigInteger(key,16), newvalue);

		//send 2nd message
		ppc.sendMessage(msg);

		//wait for the answer to the update
		res = ppc.getValue(handle.toString(), UPDATE_OP_TIMEOUT);
		if ( res == null || ! res.getSuccess() ) {
			return null;
		}
		
		return oldlist;		
	}

	/**
	 * Used in the updateList method, above. If operations are given on each string entry of the value table, then the operation is executed
	 * on the oldlist. If no operations are given,  the old list is completely obscured and the updatevalues are treated as if they are the
	 * new list.
	 * @param oldlist
	 * @param updatevalues
	 * @return newlist the new list, like the old one, but with additions and removals performed.
	 */
	private List<String> mklist(List<String> oldlist, List<String> updatevalues)
	{
		// Entries are applied in order. Null and empty entries are skipped. '+' appends the rest
		// of the entry if it is absent. '-' removes the first equal entry and does nothing if
		// there is none. Any other first character clears the list and stores the whole entry.
		// E.g. old [a,b] with ["+c","-a"] gives [b,c]; with ["x","+y"] it gives [x,y].
		char operation;
		String updatevalue;


		for(String value : updatevalues ) {
			if(value == null || value.length() <= 0) {
				continue;
			}
			operation = value.charAt(0);
			updatevalue = value.substring(1);
	
			if ( operation == '+' ) {
				// A lone "+" adds the empty string.
				if ( ! oldlist.contains(updatevalue))
					oldlist.add(updatevalue);
			}
			else if (operation == '-') {
				oldlist.remove(updatevalue);
			}
			else { //erase old list, only insert the parameter.
				//use a list for semantic compatibility with the update operation
				oldlist.clear();
				// The whole value is stored with its first character, unlike '+', which strips the
				// operator.
				oldlist.add(value);
			}
		}

		return oldlist;
	}

	//================Java Collection Interface Methods =================


	public ArrayList<String> getlist( String key ) throws HttpException, IOException
	{	 
		// This is null when every wait in get() ended without a reply; otherwise the value is
		// bdecoded into a list.
		String bencodedlist = get(key);

		if (bencodedlist == null){
			return null;
		} else {
			return bribeLor.Util.bdecodeList(bencodedlist);
		}
	}



	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			PropertyConfigurator.configure("etc/log4j.properties");

			BribeLorClient2 a;
			String res = null;

			a = new BribeLorClient2(args.length > 1 ? args[0] : "203.0.113.10",10012, args.length > 1 ? args[1] : "203.0.113.11");


			String existing_key = "90bb737fa77b0adb484881092501fdff";
			String existing_list_key = "35d92080847f905353002fb03a4068ca";
			// Keys are parsed as hexadecimal, so "1000" addresses key 4096.
			String new_list_key = "1000";

			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_key + " %%%%%%%%%%%%%%%%%");
			System.out.println ( "value: " + a.get( existing_key ) );

			
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_list_key + " %%%%%%%%%%%%%%%%%");
			ArrayList<String> tmplist =  a.getlist(existing_list_key);
			if (tmplist != null) {
				System.out.println("-> "+ tmplist.size());
				for( String str: tmplist) {
					System.out.println("-> "+ str);	
				}
			}
		
			
			System.exit(0);
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" + existing_key + "," + "VALUE1"  + " %%%%%%%%%%%%%%%%%");
			a.put( existing_key, "VALUE1" );
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_key + " %%%%%%%%%%%%%%%%%");
			System.out.println ( "value: " + a.get( existing_key ) );
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" + existing_key + "," + "VALUE2"  + " %%%%%%%%%%%%%%%%%");
			a.put( existing_key, "VALUE2" );
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_key + " %%%%%%%%%%%%%%%%%");
			System.out.println ( "value: " + a.get( existing_key ) );
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" + existing_key + "," + "VALUE3"  + " %%%%%%%%%%%%%%%%%");
			a.put( existing_key, "VALUE3" );
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_key + " %%%%%%%%%%%%%%%%%");
			System.out.println ( "value: " + a.get( existing_key ) );
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" + "2000" + "," + "VALUE4" + " %%%%%%%%%%%%%%%%%");
			a.put( existing_key, "VALUE4" );
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + existing_key + " %%%%%%%%%%%%%%%%%");
			System.out.println ( "value: " + a.get( existing_key ) );

		
			System.exit(0);
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "file1"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "file1");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file2"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file2");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file3"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file3");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file4"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file4");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file5"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file5");
			
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file6"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file6");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file7"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file7");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file8"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file8");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file9"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file9");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file10"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file10");
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file11"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file11");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file12"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file12");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file13"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file13");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file14"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file14");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file15"  + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file15");
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file16" + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file16");
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "+file17" + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "+file17");
		
			
			System.out.println("%%%%%%%%%%%%%%%%% get key="  + new_list_key + " %%%%%%%%%%%%%%%%%");
			ArrayList<String> list =  a.getlist(new_list_key);
		
			for( String str: list) {
				System.out.println("-> "+ str);	
			}
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "-file5" + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "-file5");
		
			list =  a.getlist(new_list_key);

			for( String str: list) {
				System.out.println("-> "+ str);	
			}
			
			System.out.println("%%%%%%%%%%%%%%%%% Update key,value=" + new_list_key + "," + "newfile" + " %%%%%%%%%%%%%%%%%");
			a.update(new_list_key, "newfile");
		
			list =  a.getlist(new_list_key);

			for( String str: list) {
				System.out.println("-> "+ str);	
			}
			
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" +  "2000,VALUE1" + " %%%%%%%%%%%%%%%%%");
			a.put("2000","VALUE1");
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + "2000" + " %%%%%%%%%%%%%%%%%");
			res = a.get("2000");
			System.out.println("value: " + res);
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" +  "2000,VALUE2" + " %%%%%%%%%%%%%%%%%");
			a.put("2000","VALUE2");
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + "2000" + " %%%%%%%%%%%%%%%%%");
			res = a.get("2000");
			System.out.println("value: " + res);
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" +  "2000,VALUE3" + " %%%%%%%%%%%%%%%%%");
			a.put("2000","VALUE3");
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + "2000" + " %%%%%%%%%%%%%%%%%");
			res = a.get("2000");
			System.out.println("value: " + res);
			System.out.println("%%%%%%%%%%%%%%%%% Put key,value=" +  "2000,VALUE4" + " %%%%%%%%%%%%%%%%%");
			a.put("2000","VALUE4");
			System.out.println("%%%%%%%%%%%%%%%%% Get key=" + "2000" + " %%%%%%%%%%%%%%%%%");
			res = a.get("2000");
			System.out.println("value: " + res);
			
		} catch ( Exception e) {
			e.printStackTrace();
		}

	} //eof main
}//eof class BribeLorClient2
