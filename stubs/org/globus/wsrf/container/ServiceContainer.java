/*
 * Stand-in for the Globus Toolkit 4 Java WS Core container, which is neither served nor runnable
 * here. It does the container's part in process: services are deployed under a name with their
 * resource home; a call to a URL whose path ends with that name is dispatched to the service
 * implementation with the ResourceContext of the call (its URL, the home, and the reference
 * properties that pick the resource) set on the calling thread. getResourceProperty is answered
 * by the container itself from the resource's property set.
 */
package org.globus.wsrf.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.message.addressing.AddressingHeaders;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceHome;
import org.globus.wsrf.ResourceProperties;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType;

public class ServiceContainer {

	private static final Map<String, Object> services = new HashMap<String, Object>();
	private static final Map<String, ResourceHome> homes = new HashMap<String, ResourceHome>();

	public static synchronized void deploy(String name, Object service, ResourceHome home) {
		services.put(name, service);
		homes.put(name, home);
	}

	/** Calls operation on the service the URL names, with the headers' reference properties. */
	public static Object invoke(URL url, AddressingHeaders headers, String operation, Object request)
			throws RemoteException {
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		Object service;
		ResourceHome home;
		synchronized (ServiceContainer.class) {
			service = services.get(name);
			home = homes.get(name);
		}
		if (service == null)
			throw new RemoteException("no service deployed at " + url);
		ResourceContext ctx = new ResourceContext(url, home,
				headers == null ? null : headers.getReferenceProperties());
		ResourceContext.setResourceContext(ctx);
		try {
			if ("getResourceProperty".equals(operation)) {
				Object value = ((ResourceProperties) ctx.getResource()).getResourcePropertySet().get((QName) request);
				if (value == null)
					throw new InvalidResourcePropertyQNameFaultType("no resource property " + request);
				return new GetResourcePropertyResponse(value);
			}
			Method method = null;
			for (Method m : service.getClass().getMethods())
				if (m.getName().equals(operation) && m.getParameterTypes().length == 1)
					method = m;
			if (method == null)
				throw new RemoteException("no operation " + operation + " at " + url);
			return method.invoke(service, request);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RemoteException)
				throw (RemoteException) e.getCause();
			throw new RemoteException(String.valueOf(e.getCause()), e.getCause());
		} catch (IllegalAccessException e) {
			throw new RemoteException(operation, e);
		} finally {
			ResourceContext.setResourceContext(null);
		}
	}
}
