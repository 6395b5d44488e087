/*
 * Stand-in for org.globus.wsrf.utils.AddressingUtils of the Globus Toolkit 4 Java WS Core, which
 * is not served: makes the endpoint reference of a resource of the service being called.
 */
package org.globus.wsrf.utils;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.apache.axis.types.URI;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceKey;

public class AddressingUtils {

	public static EndpointReferenceType createEndpointReference(ResourceContext ctx, ResourceKey key)
			throws URI.MalformedURIException {
		EndpointReferenceType epr = new EndpointReferenceType();
		epr.setAddress(new Address(ctx.getServiceURL().toString()));
		ReferencePropertiesType props = new ReferencePropertiesType();
		props.add(key.getName(), String.valueOf(key.getValue()));
		epr.setProperties(props);
		return epr;
	}
}
