/*
 * Converts GTAttributes to and from an XML document whose root is DRLSMetadata, and checks input
 * against an XSD schema. Every public entry point first calls init(), which rebuilds the schema
 * and DOM parser. Reading validates the stream, rewinds it, transforms it into a DOM, and maps
 * child elements to attributes. Writing builds a DOM, saves it under path/xml/<lfn>.xml after a
 * containment check, and serialize() then reads that file back as a string. The doc field is
 * shared: validate, createXML and appendChild all use the current document.
 */
package jalveRia.rls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A class that serializes and deserializes GTattributes to and from the XML format
 *
 */
public class XMLManager {

	/**
	 * Used when no local schema file is given or the given file does not exist.
	 */
	public static final String RESOURCE_XSD_FILE = "/etc/bt.xsd";
	private static Logger logger = Logger.getLogger(XMLManager.class);	
	private String xsdFile;
	/**
	 * Set by validate() during reads and by createXML() during writes; appendChild builds its
	 * elements in whichever document is current.
	 */
	private Document doc;
	private DocumentBuilder parser;
	private Schema schema;
	private GTAttributes gtAttr;
	private String path;
	
	
	public GTAttributes getGtAttr() {
		return gtAttr;
	}


	public XMLManager(String xsdFile, String path) {
		this.xsdFile = xsdFile;
		this.path = path;
	}
	
	/**
	 * Runs on every serialize or deserialize call, so a schema file changed on disk is picked up
	 * by the next call.
	 */
	private boolean init() {
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		
		StreamSource schemaFile;
		boolean bFileExists = false;
		File f = null;
		// A null xsdFile, as WSDRLS passes, goes straight to the classpath resource.
		if(xsdFile != null) {
			f = new File(xsdFile);				
			bFileExists = f.exists();
		}
		
		if(bFileExists) {					
			// schema is loaded from local file
			logger.debug("Loading schema from local file " + xsdFile);							
			schemaFile = new StreamSource( f );
				
		} else {
			logger.debug("Loading schema from resource " + RESOURCE_XSD_FILE);
			schemaFile = new StreamSource(
					XMLManager.class.getResourceAsStream(RESOURCE_XSD_FILE));
		}
				
		try {
			schema = factory.newSchema(schemaFile);				
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// remote metadata must not pull in external entities
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser = docFactory.newDocumentBuilder();
						
		} catch (SAXException e) {
			logger.error("Error creating parser", e);
			return false;
		} catch (ParserConfigurationException e) {
			logger.error("Error creating parser", e);
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Returns null if the schema or parser cannot be built, or if readXML rejects the stream.
	 */
	public GTAttributes deserialize(InputStream xmlStream) {
		if(!this.init())
			return null;
		return this.readXML(xmlStream);
	}
	
	
	/**
	 * Writes the record to path/xml/<lfn>.xml and returns that file name, or null on any failure.
	 */
	public String serialize2File(GTAttributes gtattr) {
		if(!this.init())
			return null;
		String filename = path + File.separator + "xml" + File.separator + gtattr.getLfn() + ".xml";
		if(!isInsideXmlFolder(filename)) {
			logger.error("XML file " + filename + " is outside the xml folder");
			return null;
		}
			
		if(this.createXML(filename, gtattr))
			return filename;
		else 
			return null;
	}
	
	/* A version that returns the xml as a string */
	public String serialize(GTAttributes gtattr) {
		if(!this.init())
			return null;
		String filename = path + File.separator + "xml" + File.separator + gtattr.getLfn() + ".xml";
		if(!isInsideXmlFolder(filename)) {
			logger.error("XML file " + filename + " is outside the xml folder");
			return null;
		}
			
		if(this.createXML(filename, gtattr)) {
			try (BufferedReader f = new BufferedReader(new FileReader(filename))) {
				StringBuffer xmldata = new StringBuffer();
	    		String str;	    		
				while(true) {
					str = f.readLine();
					if(str == null)
						break;
					// readLine drops line terminators, so the lines are joined with no separator
					// between them.
					xmldata.append(str);
				}
				return xmldata.substring(0);
			} catch (FileNotFoundException e) {
				logger.error("XML file " + filename + " not found");
				return null;
			} catch (IOException e) {
				logger.error("Error accessing XML file " + filename);
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Resolves both paths canonically, so ".." parts or links in an lfn cannot place the file
	 * outside path/xml.
	 */
	private boolean isInsideXmlFolder(String filename) {
		try {
			String base = new File(path + File.separator + "xml").getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			logger.error("Error resolving XML file " + filename);
			return false;
		}
	}
	
	/**
	 * Fields missing from the document keep their initial values (null strings and zero sizes)
	 * when passed to setAttributes.
	 */
	private GTAttributes readXML(InputStream xmlStream)
    {
		GTAttributes gtattr = new GTAttributes();
		String concatHashes = null;
		String pieceshash[] = null;
		ArrayList<String> replicas = null;
		String piecehashtype = null;
		String filehash = null;
		String filehashtype = null;
		String lfn = null;
		int piecesize = 0;
		long filesize = 0;		
		
		// validate() consumes the stream and then calls reset(), which is why the same stream can
		// be read again below.
		if(!this.validate(xmlStream))
			return null;
	
		StreamSource xmlSource = new StreamSource(xmlStream);
		DOMResult domRes = new DOMResult();
		try {
			 Transformer xformer = TransformerFactory.newInstance().newTransformer();
			 xformer.transform(xmlSource, domRes);
		} catch (TransformerConfigurationException e) {
			logger.error("Error reading XML", e);
			return null;
		} catch (TransformerFactoryConfigurationError e) {
			logger.error("Error reading XML", e);
			return null;
		} catch (TransformerException e) {
			logger.error("Error reading XML", e);
			return null;
		}
	
        // The first child of the DOM result is taken as the DRLSMetadata root, and only its direct
        // children are examined.
        Node rootNode = domRes.getNode().getFirstChild();
        for( int i=0; i<rootNode.getChildNodes().getLength(); i++ ) {
               Node currNode = rootNode.getChildNodes().item(i);
               if(currNode.getLocalName() == "lfn")
            	   lfn = currNode.getTextContent().trim();
               if(currNode.getLocalName() == "filesize") {
            	   try {
            		   filesize = Long.parseLong(currNode.getTextContent());
            	   }
            	   catch(NumberFormatException e) {
            		   logger.error("Cannot parse filesize");
            	   }
               }
               if(currNode.getLocalName() == "filehashtype")
            	   filehashtype = currNode.getTextContent().trim();
               if(currNode.getLocalName() == "filehash")
            	   filehash = currNode.getTextContent().trim();
               if(currNode.getLocalName() == "piecelength") {
            	   try {
            		   piecesize = Integer.parseInt(currNode.getTextContent());
            	   }
            	   catch(NumberFormatException e){
            		   logger.error("Cannot parse piecesize");
            	   }
                   
               }
               if(currNode.getLocalName() == "piecehashtype")
            	   piecehashtype = currNode.getTextContent().trim();                   
               if(currNode.getLocalName() == "pieceshash")
            	   concatHashes = currNode.getTextContent().trim();                   
               if(currNode.getLocalName() == "replicas") {
            	   // Only url children become replicas; other children of replicas are skipped.
            	   replicas = new ArrayList<String>(currNode.getChildNodes().getLength());
            	   for(int k=0; k<currNode.getChildNodes().getLength(); k++) {
            		   Node url = currNode.getChildNodes().item(k);
            		   if(url.getLocalName() == "url") {
            			   replicas.add(url.getTextContent().trim());
            		   }
            	   }
               }
                   
        }
        // Clamps the piece size to the file size, so a 1000-byte file with a 262144-byte piece
        // size ends up with a 1000-byte piece size before the pieces are counted.
        if(filesize < piecesize) {
        	logger.error("Piece size (" + piecesize + " bytes) is less than the file size (" + filesize + " bytes).");
        	piecesize = (int) filesize;
        }
        int nbPieces = GTAttributes.countPieces(filesize, piecesize);
        
        // The concatenated hash text is cut into fixed 40-character slices, piece j covering
        // characters 40j up to 40j+40, so three pieces need at least 120 characters.
        pieceshash = new String[nbPieces];
        for(int j=0;j<nbPieces;j++) {
        	pieceshash[j] = concatHashes.substring(j*40, (j+1)*40);
        }
        	
        // The attributes also take this manager's path, and they are cached in gtAttr for
        // getGtAttr().
        gtattr.setAttributes(path, lfn, filesize, filehashtype, filehash, piecesize, piecehashtype, pieceshash, replicas);
		this.gtAttr = gtattr;
		return gtattr;
       
    }
	
	
	/**
	 * Parses the stream into doc and validates that DOM against the schema; any validator
	 * exception counts as invalid and is not logged.
	 */
	private boolean validate(InputStream xmlStream) {
		try
		{
			doc = parser.parse(xmlStream);
			// reset() relies on the stream supporting mark and reset, as ByteArrayInputStream
			// does, where it rewinds to the start.
			xmlStream.reset();
		}
		catch (SAXException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			logger.error(e.getMessage());
			return false;
		}
		
		try
		{   
			Validator validator = schema.newValidator();
			validator.validate(new DOMSource(doc));
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}
	
	
	/**
	 * Elements are written in the order lfn, filesize, filehashtype, filehash, piecelength,
	 * piecehashtype, pieceshash, replicas, using the same names readXML looks for; the piece size
	 * goes into piecelength.
	 */
	private boolean createXML(String xmlFilename, GTAttributes gtattr)  {
		
		logger.trace("Creating XML file [" + xmlFilename + "]");
		
		try {
		doc = parser.getDOMImplementation().createDocument(null, "DRLSMetadata", null);
		Element root = doc.getDocumentElement();
		
		appendChild(root, "lfn", gtattr.getLfn());
		appendChild(root, "filesize", Long.toString(gtattr.getFilesize()));
		appendChild(root, "filehashtype", gtattr.getFilehashtype());
		appendChild(root, "filehash", gtattr.getFilehash());
		appendChild(root, "piecelength", Integer.toString(gtattr.getPiecesize()));
		appendChild(root, "piecehashtype", gtattr.getPiecehashtype());
		// Piece hashes are joined with no separator, the inverse of the fixed-width slicing in
		// readXML.
		appendChild(root, "pieceshash", arrayToString(gtattr.getPieceshash()));
		
		Element replicasE = doc.createElement("replicas");
		for(int i=0; i<gtattr.getReplicas().size(); i++)
		{
			appendChild(replicasE, "url", gtattr.getReplicas().get(i));
		}
		root.appendChild(replicasE);
		
		writeXmlFile(doc, xmlFilename);
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
			return false;
		} catch (TransformerException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	private String arrayToString(String[] pieceshash) {
		String hashes = "";
		for(int i=0; i<pieceshash.length; i++)
			hashes += pieceshash[i];
		return hashes;
	}
	
	/**
	 * Creates elements with no namespace in the current doc, so createXML must set doc before
	 * calling it.
	 */
	private void appendChild(Element root, String ElementName, String ElementValue)
	{
		Element  e = null;		 

		e = doc.createElementNS(null,ElementName);
		e.appendChild(doc.createTextNode(ElementValue));
		root.appendChild(e);
	}
	
	
	/**
	 * File errors are rethrown as TransformerException, so createXML reports them as a false
	 * result.
	 */
	private static void writeXmlFile(Document doc, String filename) 
		throws TransformerFactoryConfigurationError, TransformerException {
		
		logger.trace("Writing XML file [" + filename + "] to disk");
		
		Source source = new DOMSource(doc);
		Result result = null;
		try (FileOutputStream fos = new FileOutputStream( new File(filename))) {
			result = new StreamResult(fos);				 
		    Transformer xformer = TransformerFactory.newInstance().newTransformer();
		    xformer.transform(source, result);
		} catch (FileNotFoundException e) {
			logger.error("Cannot find file " + filename + " :" + e);
			throw new TransformerException(e);
		} catch (IOException e) {
			logger.error("Error accessing file " + filename + " :" + e);
			throw new TransformerException(e);
		}
		
	}
	
	
}
