package sydavo.impl;

import sydavo.Data;

import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceIdentifier;
import org.globus.wsrf.ResourceProperties;
import org.globus.wsrf.ResourcePropertySet;
import org.globus.wsrf.impl.SimpleResourcePropertySet;
import org.globus.wsrf.impl.security.descriptor.ResourceSecurityDescriptor;

/**
 *         
 * This is the implementation class for the DataResource. It fulfils
 * the framework requirements for Resources, ResourceIdentifiers,
 * and ResourceProperties, and holds a Data object.
 * 
 */
public class DataResource implements Resource, ResourceIdentifier, ResourceProperties, DataNamespaces {

    // The ResourcePropertySet
    private ResourcePropertySet propSet;

    // The security descriptor
    private ResourceSecurityDescriptor securityDesc = null;

    // the key of the resource refers to
    private Object key;

    // the Data object held by the resource
    private Data data;
    
    /** get the data */
    public Data getAnnotatedService(){
		// Returns null until create or initialize has run.
		return this.data;
    }
    
    /*
     * implementation of ResourceProperties interface
     */	
    public ResourcePropertySet getResourcePropertySet() {
        return propSet;
    }

    /*
     * implementation of ResourceIdentifier interface
     */	
    public Object getID() {
        return this.key;
    }

    /**
     * The key is this instance's hashCode boxed as an Integer. getID returns that same object
     * afterwards, and the home receives it as the return value.
     */
    public Object create() throws Exception {
        this.key = new Integer(this.hashCode());

        initialize();
        
        return this.key;
    }
        
    /**
     * Calling this again replaces the property set and the Data object, discarding what they held.
     * The property set starts with no properties.
     */
    public void initialize () {
    	
  		// init the ResourceProperties
		this.propSet = new SimpleResourcePropertySet(RESOURCE_PROPERTIES);
		
		this.data = new Data();

    }
    
    
    /*
     * returns the security descriptor of the resource
     */
    public ResourceSecurityDescriptor getSecurityDescriptor() {
        // The field is never assigned in this class, so this always returns null.
        return this.securityDesc;
    }
}
