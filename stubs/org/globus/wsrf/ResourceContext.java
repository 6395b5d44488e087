/*
 * Stand-in for org.globus.wsrf.ResourceContext of the Globus Toolkit 4 Java WS Core, which is
 * not served: what a service sees of the call it is serving (its URL, its resource home, the
 * reference properties the call came with). The container stand-in
 * (org.globus.wsrf.container.ServiceContainer) sets it around each call on the calling thread.
 */
package org.globus.wsrf;

import java.net.URL;

import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.oasis.wsrf.properties.ResourceUnknownFaultType;

public class ResourceContext {

	private static final ThreadLocal<ResourceContext> current = new ThreadLocal<ResourceContext>();

	private URL serviceURL;
	private ResourceHome home;
	private ReferencePropertiesType properties;

	public ResourceContext(URL serviceURL, ResourceHome home, ReferencePropertiesType properties) {
		this.serviceURL = serviceURL;
		this.home = home;
		this.properties = properties;
	}

	/** The context of the call this thread serves. */
	public static ResourceContext getResourceContext() {
		ResourceContext ctx = current.get();
		if (ctx == null)
			throw new IllegalStateException("no call is being served on this thread");
		return ctx;
	}

	/** Set by the container before it dispatches a call, null after. */
	public static void setResourceContext(ResourceContext ctx) {
		if (ctx == null)
			current.remove();
		else
			current.set(ctx);
	}

	public URL getServiceURL() {
		return serviceURL;
	}

	public ResourceHome getResourceHome() {
		return home;
	}

	/** The resource the call's reference properties name. */
	public Resource getResource() throws ResourceUnknownFaultType {
		String value = properties == null ? null : properties.get(home.getKeyTypeName());
		if (value == null)
			throw new ResourceUnknownFaultType("no resource key in the call to " + serviceURL);
		Resource resource = home.find(new ResourceKey(home.getKeyTypeName(), value));
		if (resource == null)
			throw new ResourceUnknownFaultType("no resource " + value + " at " + serviceURL);
		return resource;
	}
}
