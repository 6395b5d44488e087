/*
 * Stand-in for org.globus.wsrf.ResourceHome of the Globus Toolkit 4 Java WS Core, which is not
 * served: where the resources of a service are kept and found by key.
 */
package org.globus.wsrf;

import javax.xml.namespace.QName;

public interface ResourceHome {

	/** The name of the reference property that carries this home's keys. */
	QName getKeyTypeName();

	/** The resource of that key, or null. */
	Resource find(ResourceKey key);
}
