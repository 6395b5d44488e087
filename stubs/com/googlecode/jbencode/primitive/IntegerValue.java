/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.primitive;

import com.googlecode.jbencode.Value;

import java.math.BigInteger;

/**
 * A parsed integer.
 */
public class IntegerValue extends Value<BigInteger> {

	public IntegerValue(BigInteger value) {
		super(value);
	}
}
