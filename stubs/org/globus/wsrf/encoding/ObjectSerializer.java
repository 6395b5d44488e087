/*
 * Stand-in for org.globus.wsrf.encoding.ObjectSerializer of the Globus Toolkit 4 Java WS Core,
 * which is not served: writes an endpoint reference (the only type the code serializes) as a
 * WS-Addressing XML element of the given name.
 */
package org.globus.wsrf.encoding;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.wsrf.utils.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectSerializer {

	static final String WSA = "http://schemas.xmlsoap.org/ws/2004/03/addressing";

	public static String toString(Object obj, QName name) throws SerializationException {
		if (!(obj instanceof EndpointReferenceType))
			throw new SerializationException("cannot serialize " + obj, null);
		EndpointReferenceType epr = (EndpointReferenceType) obj;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElementNS(name.getNamespaceURI(), name.getLocalPart());
			doc.appendChild(root);
			Element address = doc.createElementNS(WSA, "wsa:Address");
			address.setTextContent(epr.getAddress().toString());
			root.appendChild(address);
			if (epr.getProperties() != null) {
				Element props = doc.createElementNS(WSA, "wsa:ReferenceProperties");
				root.appendChild(props);
				for (Map.Entry<QName, String> e : epr.getProperties().getElements().entrySet()) {
					Element prop = doc.createElementNS(e.getKey().getNamespaceURI(), e.getKey().getLocalPart());
					prop.setTextContent(e.getValue());
					props.appendChild(prop);
				}
			}
			return XmlUtils.toString(doc);
		} catch (Exception e) {
			throw new SerializationException("cannot serialize " + obj, e);
		}
	}
}
