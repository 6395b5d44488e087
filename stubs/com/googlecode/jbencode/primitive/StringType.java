/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.primitive;

import com.googlecode.jbencode.Type;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A string, written as <length>:<bytes>. Subclasses give the byte count and the bytes.
 */
public abstract class StringType extends Type {

	protected abstract long getLength();

	protected abstract void writeValue(OutputStream os) throws IOException;

	public void write(OutputStream os) throws IOException {
		os.write((getLength() + ":").getBytes("US-ASCII"));
		writeValue(os);
	}
}
