/*
 * Stand-in for org.globus.wsrf.config.ContainerConfig of the Globus Toolkit 4 Java WS Core, which
 * is not served: the container's base directory, from the system property GLOBUS_LOCATION, else
 * the working directory.
 */
package org.globus.wsrf.config;

public class ContainerConfig {

	public static String getBaseDirectory() {
		return System.getProperty("GLOBUS_LOCATION", System.getProperty("user.dir"));
	}
}
