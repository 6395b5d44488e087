/*
 * Stand-in for org.globus.wsrf.impl.ResourceHomeImpl of the Globus Toolkit 4 Java WS Core, which
 * is not served: a resource home that keeps its resources in memory.
 */
package org.globus.wsrf.impl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.globus.wsrf.Resource;
import org.globus.wsrf.ResourceHome;
import org.globus.wsrf.ResourceKey;

public class ResourceHomeImpl implements ResourceHome {

	private QName keyTypeName;
	private Map<ResourceKey, Resource> resources = new HashMap<ResourceKey, Resource>();

	public ResourceHomeImpl(QName keyTypeName) {
		this.keyTypeName = keyTypeName;
	}

	public QName getKeyTypeName() {
		return keyTypeName;
	}

	protected synchronized void add(ResourceKey key, Resource resource) {
		resources.put(key, resource);
	}

	public synchronized Resource find(ResourceKey key) {
		return resources.get(key);
	}
}
