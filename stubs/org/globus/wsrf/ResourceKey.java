/*
 * Stand-in for org.globus.wsrf.ResourceKey of the Globus Toolkit 4 Java WS Core, which is not
 * served: the name and value that pick a resource out of its home.
 */
package org.globus.wsrf;

import javax.xml.namespace.QName;

public class ResourceKey {

	private QName name;
	private Object value;

	public ResourceKey(QName name, Object value) {
		this.name = name;
		this.value = value;
	}

	public QName getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/** The value travels as element text in an endpoint reference, so keys compare by that text. */
	public boolean equals(Object o) {
		return o instanceof ResourceKey && name.equals(((ResourceKey) o).name)
			&& String.valueOf(value).equals(String.valueOf(((ResourceKey) o).value));
	}

	public int hashCode() {
		return name.hashCode() ^ String.valueOf(value).hashCode();
	}
}
