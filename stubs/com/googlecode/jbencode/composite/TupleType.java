/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Type;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A tuple, written like a list (l...e) with the elements populate() adds, in that order.
 */
public abstract class TupleType extends Type {

	protected abstract void populate(TupleTypeStream stream) throws IOException;

	public void write(OutputStream os) throws IOException {
		os.write('l');
		populate(new TupleTypeStream(os));
		os.write('e');
	}
}
