package sydavo.impl;

import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.impl.ResourceHomeImpl;

/**
 * Home of the MetaDataResources of the MetaDataService; a resource's key is
 * MetaDataNamespaces.KEY with the value the resource gives itself.
 */
public class MetaDataResourceHome extends ResourceHomeImpl {

	public MetaDataResourceHome() {
		super(MetaDataNamespaces.KEY);
	}

	public ResourceKey create() throws Exception {
		MetaDataResource resource = new MetaDataResource();
		ResourceKey key = new ResourceKey(getKeyTypeName(), resource.create());
		add(key, resource);
		return key;
	}
}
