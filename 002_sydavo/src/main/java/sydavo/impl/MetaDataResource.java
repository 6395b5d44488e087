package sydavo.impl;

import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceIdentifier;
import org.globus.wsrf.ResourceProperties;
import org.globus.wsrf.ResourcePropertySet;
import org.globus.wsrf.impl.SimpleResourcePropertySet;
import org.globus.wsrf.impl.security.descriptor.ResourceSecurityDescriptor;

/**
 *         
 * This is the implementation class for the MetaDataResource. It fulfils
 * the framework requirements for Resources, ResourceIdentifiers,
 * and ResourceProperties.
 * 
 */
public class MetaDataResource implements Resource, ResourceIdentifier, ResourceProperties, MetaDataNamespaces {

    // The ResourcePropertySet
    private ResourcePropertySet propSet;

    // The security descriptor
    private ResourceSecurityDescriptor securityDesc = null;

    // the key of the resource refers to
    private Object key;

    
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
     * The key is this instance's hashCode boxed as an Integer; it is returned to the home and
     * stays the value getID returns.
     */
    public Object create() throws Exception {
        this.key = new Integer(this.hashCode());

        initialize();
        
        return this.key;
    }
        
    /**
     * The property set is created under RESOURCE_PROPERTIES with no properties added.
     */
    public void initialize () {
    	
  		// init the ResourceProperties
		this.propSet = new SimpleResourcePropertySet(RESOURCE_PROPERTIES);

    }
    /*
     * returns the security descriptor of the resource
     */
    public ResourceSecurityDescriptor getSecurityDescriptor() {
        // The field is never assigned in this class, so this always returns null.
        return this.securityDesc;
    }
}
