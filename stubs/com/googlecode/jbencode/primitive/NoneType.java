/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.primitive;

import com.googlecode.jbencode.Type;

import java.io.IOException;
import java.io.OutputStream;

/**
 * None, written as the single byte n.
 */
public class NoneType extends Type {

	public void write(OutputStream os) throws IOException {
		os.write('n');
	}
}
