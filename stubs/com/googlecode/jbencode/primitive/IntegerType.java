/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.primitive;

import com.googlecode.jbencode.Type;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An integer, written as i<n>e.
 */
public class IntegerType extends Type {

	private final BigInteger value;

	public IntegerType(BigInteger value) {
		this.value = value;
	}

	public void write(OutputStream os) throws IOException {
		os.write(("i" + value + "e").getBytes("US-ASCII"));
	}
}
