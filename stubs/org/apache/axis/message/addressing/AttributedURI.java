/*
 * Stand-in for org.apache.axis.message.addressing.AttributedURI of the Apache WS-Addressing
 * library for Axis 1.x, which is not served: a URI, here without attributes.
 */
package org.apache.axis.message.addressing;

import org.apache.axis.types.URI;

public class AttributedURI extends URI {

	public AttributedURI(String uri) throws MalformedURIException {
		super(uri);
	}
}
