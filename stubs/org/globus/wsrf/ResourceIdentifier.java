/*
 * Stand-in for org.globus.wsrf.ResourceIdentifier of the Globus Toolkit 4 Java WS Core, which is
 * not served: a resource that knows its key value.
 */
package org.globus.wsrf;

public interface ResourceIdentifier {

	Object getID();
}
