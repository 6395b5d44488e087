/*
 * Holds the same four QName constants as the Data version, but in a MetaData namespace.
 * MetaDataClient implements this interface to use them unqualified.
 */
package sydavo.impl;

import javax.xml.namespace.QName;

/**
 * 
 * Resource Management specifications
 *  
 */
public interface MetaDataNamespaces {

	/* *****************************************************
	* Definition of namespaces for WS-Resource Management 
	 * and ResourceProperties
	 * ****************************************************/
	        
    public static final QName RESOURCE_PROPERTIES =
        new QName("http://www.sydavo.eu/MetaData", "MetaDataResourceProperties");
    
    /**
     * writeEPRtoFile uses this as the root element name when it serializes the endpoint reference
     * to a file.
     */
    public static final QName RESOURCE_REFERENCE =
        new QName("http://www.sydavo.eu/MetaData", "MetaDataResourceReference");

    public static final QName KEY =
        new QName("http://www.sydavo.eu/MetaData", "MetaDataResourceKey");

    public static final QName RP_SET =  new QName("http://www.sydavo.eu/MetaData",
    		"MetaData");    	    
}
