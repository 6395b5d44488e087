/*
 * Stand-in for org.globus.wsrf.encoding.SerializationException of the Globus Toolkit 4 Java WS
 * Core, which is not served.
 */
package org.globus.wsrf.encoding;

public class SerializationException extends Exception {

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
