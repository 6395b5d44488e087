package jalveRia.rls;

import com.googlecode.jbencode.Parser;
import com.googlecode.jbencode.Value;
import com.googlecode.jbencode.composite.DictionaryValue;
import com.googlecode.jbencode.composite.ListValue;
import com.googlecode.jbencode.primitive.StringValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** 
 * Implementation for the BribeLor GridRLS. 
 * It consists of client <-> server communication through http.
 * <p/>    
 * Basically the functionality consists of constructing and sending an HTTP query to the BribeLor server
 * URL and either fetching a file of the local filesystem or receiving a bencoded structure containing an array of PFNs. 
 * <p/>
 * We currently use two stubs for commuinication:
 *      + Apache HttpClient
 *      + the Jbencode bencoder/decoder
 *      
 */
public class BribeLorClient {
	private String url;
    private HttpClient client; 
	private Logger logger = Logger.getLogger(BribeLorClient.class);

	/**
	 * @param url The root URL of the BribeLor server
	 */
	public BribeLorClient(String url) {
		this.url = url.replaceAll("^drls","http");	
		client = new HttpClient();
	}
	
	/**
	 * Send an HTTP GET request to the BribeLor server,  fetch the file and return it as a byte array
	 * @param key
	 * @return the file in byte array or null if the key was not found in the DHT
	 * @throws HttpException
	 * @throws IOException
	 */
	public byte[] get(String key) throws HttpException, IOException{
		byte[] responseBody = null;
		// Keys are sent with a "0x" prefix, e.g. key "abc" goes out as "0xabc". Callers pass the
		// key without it.
		String hexkey = "0x"+key;
        GetMethod method = new GetMethod(url + "/GET");
        // Retries up to three times, and not at all once the request has been fully sent.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
        NameValuePair nvp1 = new NameValuePair("key", hexkey);
        
        method.setQueryString (new NameValuePair []{nvp1});
        
        logger.trace("BribeLor Query String = "+url + "/GET?"+method.getQueryString());
        
        // Execute the GET method
        	int statusCode = client.executeMethod(method);

            // A non-200 status throws, so an error page is never taken for the file.
            if (statusCode != HttpStatus.SC_OK) {
              logger.error("Method failed: " + method.getStatusLine());
              method.releaseConnection();
              throw new HttpException("Method failed: " + method.getStatusLine());
            }
            
            String response = method.getResponseBodyAsString();
            // matches() tests the whole body, so null comes back only when the body is exactly
            // "None". Any other text is returned as bytes.
            if(response.matches("None")){
            	logger.debug("Nothing found in BribeLor for key="+hexkey);
            	method.releaseConnection();
            	return null;
            }

            // Read the response body.
            responseBody = method.getResponseBody(); //TODO Use input stream / buffered input stream ???

            // Deal with the response.
            // Use caution: ensure correct character encoding and is not binary data
            logger.trace("BribeLor Response String="+method.getResponseBodyAsString());
        
        //release connection
        method.releaseConnection();
        return responseBody;
	}
	
	/**
	 * Send an HTTP PUT request to the BribeLor server and upload the specified file
	 * 
	 * @param key 
	 * @param xml filename and local path of the xml file to be uploaded
	 * @throws HttpException
	 * @throws IOException
	 */
	public void put(String key, String xml) throws HttpException, IOException{
		String hexkey = "0x"+key;
		File f = new File(xml);
        PostMethod method = new PostMethod(url + "/PUT");
        
        //Define name-value pair to send    
        NameValuePair nvp1 = new NameValuePair("key", hexkey);          
        method.setQueryString (new NameValuePair []{nvp1});
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        	
        // The key travels both in the query string and as a form part. The "value" part and the
        // file part carry only the file name, not its path.
        Part[] parts = {
                new StringPart("key", hexkey),
                new StringPart("value", f.getName()),
                new FilePart(f.getName(), f, "text/xml", "charset=ISO-8859-1")
            };
        
        method.setRequestEntity(
                new MultipartRequestEntity(parts, method.getParams())
                );
    
        logger.trace("BribeLor Query String = "+url+"/PUT?"+method.getQueryString());
        
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
    	  logger.error("Method failed: " + method.getStatusLine());
    	  method.releaseConnection();
    	  throw new HttpException("Method failed: " + method.getStatusLine());
      }
    
      logger.trace("BribeLor Response String="+method.getResponseBodyAsString());
      method.releaseConnection();	
	}
	
	/**
	 * Invokes the UPDATE HTTP GET remote method of the BribeLor server to modify the list located in key by adding or removing a value
	 * 
	 * @param key
	 * @param value
	 * @throws HttpException
	 * @throws IOException
	 */
	public void update(String key, String value) throws HttpException, IOException{
        String hexkey = "0x"+key;
		// Key and value both go in the query string of a GET. Unlike get and put, no retry handler
		// is set on this request.
		GetMethod method = new GetMethod(url + "/UPDATE");
        
        NameValuePair nvp[] = new NameValuePair[2]; 
        nvp[0] = new NameValuePair("key", hexkey);
        nvp[1] = new NameValuePair("value", value);
        
        method.setQueryString (nvp);
        
        logger.trace("BribeLor Query String = "+url+"/UPDATE?"+method.getQueryString());
        	int statusCode =  client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
              logger.error("Method failed: " + method.getStatusLine());
              method.releaseConnection();
              throw new HttpException("Method failed: " + method.getStatusLine());
            }
        
            logger.trace("BribeLor Response String="+method.getResponseBodyAsString());
            method.releaseConnection();
	}	
	
	/**
	 * Invoke remotely the GET method of the BribeLor server in order to fetch a list of PFNs and return it as an array of Strings
	 * 
	 * @param key The key which maps to the list
	 * @return An array of the PFNs of the list
	 * @throws HttpException
	 * @throws IOException
	 */
	public ArrayList<String> getlist(String key) throws HttpException, IOException{
        String hexkey = "0x"+key;
        ArrayList<String> result = null;
		GetMethod method = new GetMethod(url + "/GET");
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        
        NameValuePair nvp1 = new NameValuePair("key", hexkey);
        
        method.setQueryString (new NameValuePair []{nvp1});
        
        logger.trace("BribeLor Query String = "+url+"/GET?"+method.getQueryString());
        	int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK) {
              logger.error("Method failed: " + method.getStatusLine());
              method.releaseConnection();
              throw new HttpException("Method failed: " + method.getStatusLine());
            }
        
            logger.trace("BribeLor Response String="+method.getResponseBodyAsString());
            
            String response = method.getResponseBodyAsString();
            // Same rule as in get: only a body of exactly "None" means nothing was found.
            if(response.matches("None")){
            	logger.debug("Nothing found in BribeLor for key="+hexkey);
            	method.releaseConnection();
            	return null;
            }

            // Any failure while parsing is logged and turned into null, including a body that is
            // not a bencoded list. So null here means either nothing found or unreadable.
            try{
            	result = parseList(method.getResponseBodyAsStream());
            	
            	logger.trace("Received list with "+result.size()+" PFNs from RLS :");
            	int i=0;
            	for (String pfnStr : result) {
            		logger.trace("\t["+i++ +"]" + pfnStr);
				}
            }catch(Exception e){
            	logger.error(e.getMessage());
            	method.releaseConnection();
            	return null;
            }
            
            method.releaseConnection();
	    	return result;
	}

	
	/**
	 * Parse a bencoded list of Strings as received from the BribeLor server and convert it into an array of Strings
	 * 
	 * @param is Input stream from which the list should be read
	 * @return The List as an array of Strings
	 * @throws IOException
	 */
	public ArrayList<String> parseList(InputStream is) throws IOException {
		
		// The root must be a bencoded list whose items are all strings. A dictionary, a nested
		// list or any other item type throws IOException. A root that is not a list fails the cast
		// with ClassCastException.
		Parser parser = new Parser();
	    ArrayList<String> results =  new ArrayList<String>();
	   
	    /* Parse the bencoded list */
	    ListValue root = (ListValue) parser.parse(is);

	    /* Loop over the root list */
	    for (Iterator iterator = root.iterator(); iterator.hasNext();) {
	        Value<?> value = (Value<?>) iterator.next();

	        if (value instanceof DictionaryValue) {
	          throw new IOException("Expected String bencoded type");

	        } else if (value instanceof StringValue) {
	          results.add(new String(((StringValue) value).resolve()));

	        } else if (value instanceof ListValue) {
	        	throw new IOException("Expected String bencoded type");
	      	} 
	      else {
	    	  throw new IOException("Unrecognized bencoded type");
	      }
	    }
	    return results;
	}

	/**
	 * Only for testing
	 * @param args
	 */
	public static void main(String[] args){
		// Runs get, update and getlist in sequence against one server. Exceptions are printed and
		// not rethrown.
		try{
			PropertyConfigurator.configure("etc/log4j.properties");
			byte[] res = null;
			
			BribeLorClient peerClient = new BribeLorClient("drls://rls.example:9999");
            System.out.println("===========================================================================");
			System.out.println("===========================================================================");
			res = peerClient.get("10000000000000000000000000000111");
			System.out.println("===========================================================================");
			peerClient.update("10000000000000000000000000000000", "file1");
			System.out.println("===========================================================================");
			peerClient.getlist("10000000000000000000000000000000");
			System.out.println("===========================================================================");
			peerClient.update("10000000000000000000000000000000", "+file2");
			System.out.println("===========================================================================");
			peerClient.getlist("10000000000000000000000000000000");
			System.out.println("===========================================================================");
			peerClient.update("10000000000000000000000000000000", "-file1");
			System.out.println("===========================================================================");
			peerClient.getlist("10000000000000000000000000000000");
			System.out.println("===========================================================================");
			peerClient.update("10000000000000000000000000000000", "file");
			System.out.println("===========================================================================");
			peerClient.getlist("10000000000000000000000000000000");
			System.out.println("===========================================================================");
			peerClient.getlist("1000000000000000000000000000a111");
			System.out.println("===========================================================================");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
