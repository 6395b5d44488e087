/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Value;

import java.util.Iterator;
import java.util.List;

/**
 * A parsed list, iterable over its elements.
 */
public class ListValue extends Value<List<Value<?>>> implements Iterable<Value<?>> {

	public ListValue(List<Value<?>> items) {
		super(items);
	}

	public Iterator<Value<?>> iterator() {
		return resolve().iterator();
	}
}
