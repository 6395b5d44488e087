/*
 * Stand-in for org.apache.axis.message.addressing.AddressingHeaders of the Apache WS-Addressing
 * library for Axis 1.x, which is not served: the addressing headers a call carries.
 */
package org.apache.axis.message.addressing;

public class AddressingHeaders {

	private AttributedURI to;
	private ReferencePropertiesType referenceProperties;

	public void setTo(AttributedURI to) {
		this.to = to;
	}

	public ReferencePropertiesType getReferenceProperties() {
		return referenceProperties;
	}

	public void setReferenceProperties(ReferencePropertiesType referenceProperties) {
		this.referenceProperties = referenceProperties;
	}
}
