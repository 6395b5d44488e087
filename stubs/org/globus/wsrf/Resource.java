/*
 * Stand-in for org.globus.wsrf.Resource of the Globus Toolkit 4 Java WS Core, which is not
 * served: the mark of a WS-Resource.
 */
package org.globus.wsrf;

public interface Resource {
}
