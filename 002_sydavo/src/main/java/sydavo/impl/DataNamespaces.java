/*
 * Defines the QNames shared by the Data resource code, all in one namespace. DataResource
 * implements this interface and names its property set with RESOURCE_PROPERTIES.
 */
package sydavo.impl;

import javax.xml.namespace.QName;

/**
 * 
 * Resource Management specifications
 *  
 */
public interface DataNamespaces {

	/* *****************************************************
	* Definition of namespaces for WS-Resource Management 
	 * and ResourceProperties
	 * ****************************************************/
	        
    public static final QName RESOURCE_PROPERTIES =
        new QName("http://www.sydavo.eu/Data", "DataResourceProperties");
    
    /**
     * Element name for the resource's endpoint reference when it is written out as XML.
     */
    public static final QName RESOURCE_REFERENCE =
        new QName("http://www.sydavo.eu/Data", "DataResourceReference");

    public static final QName KEY =
        new QName("http://www.sydavo.eu/Data", "DataResourceKey");

    public static final QName RP_SET =  new QName("http://www.sydavo.eu/Data",
    		"Data");    	    
}
