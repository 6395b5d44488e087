/*
 * Stand-in for org.globus.wsrf.utils.XmlUtils of the Globus Toolkit 4 Java WS Core, which is not
 * served: writes a DOM document as XML text.
 */
package org.globus.wsrf.utils;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XmlUtils {

	public static String toString(Document doc) {
		StringWriter out = new StringWriter();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		return out.toString();
	}
}
