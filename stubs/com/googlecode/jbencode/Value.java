/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode;

/**
 * A parsed value. A parsed None is a plain Value that resolves to null.
 */
public class Value<T> {

	private final T value;

	public Value(T value) {
		this.value = value;
	}

	public T resolve() {
		return value;
	}
}
