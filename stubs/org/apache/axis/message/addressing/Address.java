/*
 * Stand-in for org.apache.axis.message.addressing.Address of the Apache WS-Addressing library
 * for Axis 1.x, which is not served: the address of an endpoint reference.
 */
package org.apache.axis.message.addressing;

public class Address extends AttributedURI {

	public Address(String uri) throws MalformedURIException {
		super(uri);
	}
}
