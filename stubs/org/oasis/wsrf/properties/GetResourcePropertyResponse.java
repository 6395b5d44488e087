/*
 * Stand-in for org.oasis.wsrf.properties.GetResourcePropertyResponse, generated from the WSRF
 * schemas in the Globus Toolkit 4 Java WS Core, which is not served: the value of a resource
 * property.
 */
package org.oasis.wsrf.properties;

public class GetResourcePropertyResponse {

	private Object value;

	public GetResourcePropertyResponse(Object value) {
		this.value = value;
	}
}
