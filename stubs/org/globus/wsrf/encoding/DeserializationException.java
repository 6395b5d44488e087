/*
 * Stand-in for org.globus.wsrf.encoding.DeserializationException of the Globus Toolkit 4 Java WS
 * Core, which is not served.
 */
package org.globus.wsrf.encoding;

public class DeserializationException extends Exception {

	public DeserializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
