/*
 * Checks a DOM metadata document against an XML Schema file under the container base directory; a
 * nonconforming document makes validate throw SAXException to the caller, and main does nothing.
 */
package sydavo;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.globus.wsrf.config.ContainerConfig;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MetaDataUtils {
	
	public static void validateMetaData(Document metadata) throws SAXException, IOException {
		
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		
		//container base directory
		File schemaLocation = new File(ContainerConfig.getBaseDirectory() + "/etc/sydavo_MetaData/media_metaData.xsd");
		
		// The schema file is read and compiled again on every call, so a schema that cannot be
		// loaded fails here, before any validation.
		Schema schema = factory.newSchema(schemaLocation);
	    
		Validator validator = schema.newValidator();
	    Source source = new DOMSource(metadata);
	    
	    validator.validate(source);
	}
	

	public static void main(String[] args) {
		

	}

}
