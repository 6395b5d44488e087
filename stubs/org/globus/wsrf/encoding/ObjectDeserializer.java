/*
 * Stand-in for org.globus.wsrf.encoding.ObjectDeserializer of the Globus Toolkit 4 Java WS Core,
 * which is not served: reads back an endpoint reference (the only type the code deserializes)
 * written by ObjectSerializer.
 */
package org.globus.wsrf.encoding;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.message.addressing.ReferencePropertiesType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads back only endpoint references, with just their address and reference properties; any other
 * class fails here, unlike Globus, which deserializes any type Axis can map.
 */
public class ObjectDeserializer {

	public static Object deserialize(InputSource input, Class type) throws DeserializationException {
		if (type != EndpointReferenceType.class)
			throw new DeserializationException("cannot deserialize " + type, null);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element root = dbf.newDocumentBuilder().parse(input).getDocumentElement();
			EndpointReferenceType epr = new EndpointReferenceType();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("Address".equals(n.getLocalName()))
					epr.setAddress(new Address(n.getTextContent().trim()));
				if ("ReferenceProperties".equals(n.getLocalName())) {
					ReferencePropertiesType props = new ReferencePropertiesType();
					for (Node p = n.getFirstChild(); p != null; p = p.getNextSibling())
						if (p instanceof Element)
							props.add(new QName(p.getNamespaceURI(), p.getLocalName()), p.getTextContent());
					epr.setProperties(props);
				}
			}
			return epr;
		} catch (Exception e) {
			throw new DeserializationException("cannot deserialize " + type, e);
		}
	}
}
