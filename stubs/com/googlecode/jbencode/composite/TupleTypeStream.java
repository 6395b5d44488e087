/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import java.io.OutputStream;

/**
 * Writes each element added to a tuple straight to the output.
 */
public class TupleTypeStream extends ListTypeStream {

	TupleTypeStream(OutputStream os) {
		super(os);
	}
}
