/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.primitive;

import com.googlecode.jbencode.Value;

/**
 * A parsed string, as its raw bytes.
 */
public class StringValue extends Value<byte[]> {

	public StringValue(byte[] value) {
		super(value);
	}
}
