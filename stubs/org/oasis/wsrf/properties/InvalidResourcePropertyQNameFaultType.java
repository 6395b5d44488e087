/*
 * Stand-in for org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType, generated from
 * the WSRF schemas in the Globus Toolkit 4 Java WS Core, which is not served: the fault for a
 * resource property the resource does not have.
 */
package org.oasis.wsrf.properties;

import org.apache.axis.AxisFault;

public class InvalidResourcePropertyQNameFaultType extends AxisFault {

	public InvalidResourcePropertyQNameFaultType(String message) {
		super(message);
	}
}
