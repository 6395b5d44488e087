/*
 * Stand-in for org.apache.axis.message.addressing.ReferencePropertiesType of the Apache
 * WS-Addressing library for Axis 1.x, which is not served: the reference properties of an
 * endpoint reference, each an element name with its text.
 */
package org.apache.axis.message.addressing;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ReferencePropertiesType {

	private Map<QName, String> elements = new LinkedHashMap<QName, String>();

	public void add(QName name, String value) {
		elements.put(name, value);
	}

	/** The text of the element of that name, or null. */
	public String get(QName name) {
		return elements.get(name);
	}

	public Map<QName, String> getElements() {
		return elements;
	}
}
