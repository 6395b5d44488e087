/*
 * Stand-in for org.globus.wsrf.impl.security.descriptor.ResourceSecurityDescriptor of the Globus
 * Toolkit 4 Java WS Core, which is not served: the security settings of a resource; the
 * in-process container applies none.
 */
package org.globus.wsrf.impl.security.descriptor;

public class ResourceSecurityDescriptor {
}
