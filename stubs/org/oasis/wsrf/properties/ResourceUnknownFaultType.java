/*
 * Stand-in for org.oasis.wsrf.properties.ResourceUnknownFaultType, generated from the WSRF
 * schemas in the Globus Toolkit 4 Java WS Core, which is not served: the fault for a call on a
 * resource that does not exist.
 */
package org.oasis.wsrf.properties;

import org.apache.axis.AxisFault;

public class ResourceUnknownFaultType extends AxisFault {

	public ResourceUnknownFaultType(String message) {
		super(message);
	}
}
