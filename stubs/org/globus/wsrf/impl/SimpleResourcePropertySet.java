/*
 * Stand-in for org.globus.wsrf.impl.SimpleResourcePropertySet of the Globus Toolkit 4 Java WS
 * Core, which is not served: a resource property set kept in memory.
 */
package org.globus.wsrf.impl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.globus.wsrf.ResourcePropertySet;

public class SimpleResourcePropertySet implements ResourcePropertySet {

	private QName name;
	private Map<QName, Object> properties = new HashMap<QName, Object>();

	public SimpleResourcePropertySet(QName name) {
		this.name = name;
	}

	public synchronized Object get(QName name) {
		return properties.get(name);
	}
}
