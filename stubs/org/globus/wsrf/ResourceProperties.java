/*
 * Stand-in for org.globus.wsrf.ResourceProperties of the Globus Toolkit 4 Java WS Core, which is
 * not served: a resource that has a resource property set.
 */
package org.globus.wsrf;

public interface ResourceProperties {

	ResourcePropertySet getResourcePropertySet();
}
