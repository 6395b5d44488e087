/*
 * Talks to a key/value service over HTTP with Apache Commons HttpClient, using one HttpClient for
 * every call. The base URL comes from the constructor, with a leading drls scheme turned into
 * http. get sends a GET to base/GET and put sends a multipart POST to base/PUT. Each releases its
 * connection before returning or throwing.
 */
package kademlia.client;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Logger;

/**
 * HTTP client for a key/value store. get() reads a value by key, and put() uploads an XML
 * document's text under a key.
 */
public class kademliaClient {
	private String url;
	private HttpClient client;
	private Logger logger = Logger.getLogger(kademliaClient.class);	
	
	public kademliaClient(String url){
		this.url = url.replaceAll("^drls", "http");
		client = new HttpClient();
	}
	
	public byte[] get(String key) throws HttpException, IOException{
		byte[] responseBody = null;
		GetMethod method = new GetMethod(url+"/GET");
        // Retries up to three times after I/O errors, but not once the request has been fully
        // sent.
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));    
        NameValuePair nvp1 = new NameValuePair("key",key);
        // The key travels in the query string, e.g. base/GET?key=abc, and the library escapes it.
        method.setQueryString( new NameValuePair[] { nvp1 });        

	    int statusCode = client.executeMethod(method);
	    // A non-200 status throws, so an error page is never taken for the value.
	    if (statusCode != HttpStatus.SC_OK) {
	      logger.error("Method failed: " + method.getStatusLine());
	      method.releaseConnection();
	      throw new HttpException("Method failed: " + method.getStatusLine());
	    }
	    responseBody = method.getResponseBody();
	    method.releaseConnection();
	    
	    return responseBody;
	}
	
	public void put(String key, String xml) throws HttpException, IOException{
		// Example: key abc sends key=abc and value=abc.xml, plus a file part named abc.xml that
		// holds the XML as UTF-8 bytes with type text/xml.
		String name = key + ".xml";
		PostMethod method = new PostMethod(url+"/PUT");
		Part[] parts = {
			new StringPart("key", key),
			new StringPart("value", name), 
			new FilePart(name, new ByteArrayPartSource(name, xml.getBytes("UTF-8")), "text/xml", "charset=ISO-8859-1")
		};		
	    method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
		int statusCode = client.executeMethod(method);
		// A non-200 reply is printed to standard error, the connection is released, and an
		// HttpException is thrown.
		if (statusCode != HttpStatus.SC_OK) {
			System.err.println("Method failed: " + method.getStatusLine());
			method.releaseConnection();
			throw new HttpException("Method failed: " + method.getStatusLine());
		}
      
		logger.trace(method.getResponseBodyAsString());
		method.releaseConnection();      

	}

}
