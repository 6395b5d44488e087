/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that can be bencoded. Strings are written as <len>:<bytes>, integers as i<n>e,
 * lists and tuples as l...e. The markers outside bencode are n for None, t and f for booleans
 * (see Parser).
 */
public abstract class Type {

	public abstract void write(OutputStream os) throws IOException;
}
