/*
 * Stand-in for org.globus.wsrf.security.Constants of the Globus Toolkit 4 Java WS Core, which is
 * not served: the name of the stub property that holds the client security descriptor file.
 */
package org.globus.wsrf.security;

public class Constants {

	public static final String CLIENT_DESCRIPTOR_FILE = "clientDescriptorFile";
}
