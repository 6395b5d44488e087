/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Type;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each element added to a list straight to the output.
 */
public class ListTypeStream {

	private final OutputStream os;

	ListTypeStream(OutputStream os) {
		this.os = os;
	}

	public void add(Type type) throws IOException {
		type.write(os);
	}
}
