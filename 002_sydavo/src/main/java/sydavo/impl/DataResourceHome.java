package sydavo.impl;

import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.impl.ResourceHomeImpl;

/**
 * Home of the DataResources of the DataService; a resource's key is DataNamespaces.KEY with the
 * value the resource gives itself.
 */
public class DataResourceHome extends ResourceHomeImpl {

	public DataResourceHome() {
		super(DataNamespaces.KEY);
	}

	public ResourceKey create() throws Exception {
		DataResource resource = new DataResource();
		ResourceKey key = new ResourceKey(getKeyTypeName(), resource.create());
		add(key, resource);
		return key;
	}
}
