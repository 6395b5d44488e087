/*
 * Runs the metadata service's three operations. createResource makes a new resource through the
 * current request's resource home and returns its endpoint reference. saveMetaData validates an
 * XML document and reads its author, keyword and date. It turns those three values into a key with
 * a 3-dimension, 200-bit HilbertCurveGenerator2 and stores the serialized XML under that hex key
 * through a kademliaClient. search builds the key the same way from a query document and parses
 * the bytes stored under it back into a DOM. The two key derivations must stay identical, or
 * searches miss stored documents. No state is shared, since each call builds its own generator and
 * client.
 */
package sydavo.impl;

import sydavo.MetaDataUtils;
import sydavo.metaDataService.stubs.CreateResource;
import sydavo.metaDataService.stubs.CreateResourceResponse;
import sydavo.metaDataService.stubs.SaveMetaData;
import sydavo.metaDataService.stubs.SaveMetaDataResponse;
import sydavo.metaDataService.stubs.Search;
import sydavo.metaDataService.stubs.SearchResponse;

import hilbert_generation.HilbertCurveGenerator2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kademlia.client.kademliaClient;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.utils.AddressingUtils;
import org.globus.wsrf.utils.XmlUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The implementation of the MetaDataPortType type.
 */
public class MetaDataService{

	/**
	 * Asks the current ResourceContext's home for a new resource key, then wraps that key with the
	 * same context into an endpoint reference; any failure in either step comes back as a
	 * RemoteException with the original cause.
	 */
	public CreateResourceResponse createResource(CreateResource params) 
		throws RemoteException {

		ResourceContext ctx = null;
		MetaDataResourceHome home = null;
		ResourceKey key = null;
		EndpointReferenceType epr = null;
	
		try {
			ctx = ResourceContext.getResourceContext();
			home = (MetaDataResourceHome) ctx.getResourceHome();
			key =  home.create();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException("", e);
		}

		try {
			epr = AddressingUtils.createEndpointReference(ctx, key);
		} catch (Exception e) {
			throw new RemoteException("", e);
		}

		CreateResourceResponse response = new CreateResourceResponse();
		response.setEndpointReference(epr);

		return response;
	}
	
   /**
    * Returns the resource bound to the current request's context; lookup failures become
    * RemoteException, and a resource of another type fails at the cast with ClassCastException.
    */
   private MetaDataResource getResource() throws RemoteException {
		Object resource = null;
		try {
			resource = ResourceContext.getResourceContext().getResource();
		} catch (Exception e) {
			throw new RemoteException("", e);
		}

		return (MetaDataResource) resource;
	}
	
	/**
	 * Validation runs before any field is read or anything is stored.
	 */
	public SaveMetaDataResponse saveMetaData(SaveMetaData saveMetaData) throws SAXException, IOException{
    	SaveMetaDataResponse response = new SaveMetaDataResponse();
    	
    	Document metadataDoc = saveMetaData.getXmlMetadata();
		MetaDataUtils.validateMetaData(metadataDoc);
    	
    	String xmlString = XmlUtils.toString(metadataDoc);
    	System.out.println("xmlstring" + xmlString);
    	// Defaults: an absent author or keyword stays empty, and an absent or unparseable date
    	// keeps the current time, so the key then depends on when the call runs.
    	String author = "", keyword = "";
    	Date date = new java.util.Date();
    	DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

		// Only direct children of the document's first child are scanned, matched by local name,
		// so namespace prefixes are ignored and a repeated element overwrites the earlier value.
		Node n = metadataDoc.getFirstChild();
    	String url = "http://dht-node.example:8082";
    	for (int j = 0; j < n.getChildNodes().getLength(); j++) 
		{
			Node t = n.getChildNodes().item(j);
			if ("author".equals(t.getLocalName()))
				author = t.getTextContent();
			if ("keyword".equals(t.getLocalName()))
				keyword = t.getTextContent();
			// The date text must match dd/MM/yyyy; a parse failure is printed and the previous
			// date value is kept.
			if ("date".equals(t.getLocalName()))
				try {
					date = df.parse(t.getTextContent());
				} catch (DOMException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}

    	// 3 dimensions of 200 bits each give a 600-bit key space; search must use the same
    	// numbers.
    	int nDimensions = 3;
    	int nBits = 200;
    
    	BigInteger index = new BigInteger(new byte[1]);

        // one coordinate per dimension: author, date, keyword
        BigInteger[] coord = new BigInteger[nDimensions];
        int nDimBits = nDimensions * nBits;

        System.out.println("Number of Dimensions"          + "" + '\t' +
            nDimensions                    + "" + '\t' +
            "NumberofBitsPerDimension"     + "" + '\t' +
            nBits                          + "" + '\t' +
            "PossibleValuesPerDimension"   + "" + '\t' +
            Math.pow(2.0, nBits)           + "" + '\t' +
            "Possible Different Combinatins" + "" + '\t' +
            Math.pow(2.0, nDimBits));
        
        HilbertCurveGenerator2 hilbsfc = new HilbertCurveGenerator2(nDimensions,nBits);

        // Text is turned into a number by reading its default-charset bytes as a big-endian
        // two's-complement integer, e.g. "Ab" gives bytes 0x41 0x62, which is 65*256+98 = 16738; a
        // first byte of 0x80 or more gives a negative value. The date enters as epoch
        // milliseconds.
        coord[0] = new BigInteger(author.getBytes());
   	    coord[1] = new BigInteger(new Long(date.getTime()).toString());
   	    coord[2] = new BigInteger(keyword.getBytes());
        
   	    for (int i = 0; i < nDimensions; i++ ) {
            System.out.println("Keyword Length in Bits" + '\t'+coord[i].bitLength());
   	    }
        
        // The generator's key for the three coordinates becomes the DHT key in lowercase hex
        // without leading zeros, e.g. 255 becomes "ff".
        index = hilbsfc.calc_key(coord);
        String key = index.toString(16);
        
        System.out.println(key);
        
        kademliaClient kad = new kademliaClient(url);
    	
        // The whole serialized document is the stored value, so documents with equal author,
        // keyword and date share one key.
        kad.put(key, xmlString);
        
    	return response;
    }
	/**
	 * Extracts author, keyword and date exactly as saveMetaData does, without validating the
	 * query, and fetches the single value stored under the resulting key.
	 */
	public SearchResponse search(Search searchParams)  throws SAXException, IOException{
		SearchResponse response = new SearchResponse();
		
		Document doc = searchParams.getXmlQuery();
		
    	String author = "", keyword = "";
    	Date date = new java.util.Date();
    	DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

		Node n = doc.getFirstChild();
    	String url = "http://dht-node.example:8082";
    	for (int j = 0; j < n.getChildNodes().getLength(); j++) 
		{
			Node t = n.getChildNodes().item(j);
			if ("author".equals(t.getLocalName()))
				author = t.getTextContent();
			if ("keyword".equals(t.getLocalName()))
				keyword = t.getTextContent();
			if ("date".equals(t.getLocalName()))
				try {
					date = df.parse(t.getTextContent());
				} catch (DOMException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}
        
		System.out.println("searching for author keyword date " + author + " "+keyword+" "+date);
    	int nDimensions = 3;
    	int nBits = 200;
    
    	BigInteger index = new BigInteger(new byte[1]);

        // one coordinate per dimension: author, date, keyword
        BigInteger[] coord = new BigInteger[nDimensions];
        int nDimBits = nDimensions * nBits;


        
        HilbertCurveGenerator2 hilbsfc = new HilbertCurveGenerator2(nDimensions,nBits);

        // These coordinates must mirror saveMetaData's in order and encoding, or the computed key
        // differs from the stored one.
        coord[0] = new BigInteger(author.getBytes());
   	    coord[1] = new BigInteger(new Long(date.getTime()).toString());
   	    coord[2] = new BigInteger(keyword.getBytes());
        
        index = hilbsfc.calc_key(coord);
        String key = index.toString(16);
        
        System.out.println(key);
        
        kademliaClient kad = new kademliaClient(url);
    	
        // The stored bytes are parsed with external entities and entity expansion turned off. A
        // ParserConfigurationException is printed and the response is returned with no result set.
        // SAXException and IOException from parsing propagate to the caller.
        DocumentBuilderFactory dbf;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			// stored documents must not pull in external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document xmlDoc = db.parse( new ByteArrayInputStream(kad.get(key)));
    		response.setSearchReturn(xmlDoc);
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
        return response;
	}
}
