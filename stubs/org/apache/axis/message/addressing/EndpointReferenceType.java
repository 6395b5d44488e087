/*
 * Stand-in for org.apache.axis.message.addressing.EndpointReferenceType of the Apache
 * WS-Addressing library for Axis 1.x, which is not served: an address plus the reference
 * properties that name a resource behind it.
 */
package org.apache.axis.message.addressing;

public class EndpointReferenceType {

	private Address address;
	private ReferencePropertiesType properties;

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public ReferencePropertiesType getProperties() {
		return properties;
	}

	public void setProperties(ReferencePropertiesType properties) {
		this.properties = properties;
	}
}
