/*
 * Stand-in for org.globus.wsrf.ResourcePropertySet of the Globus Toolkit 4 Java WS Core, which
 * is not served: the resource properties of a resource, by name.
 */
package org.globus.wsrf;

import javax.xml.namespace.QName;

public interface ResourcePropertySet {

	/** The value of the property of that name, or null when the set has none. */
	Object get(QName name);
}
