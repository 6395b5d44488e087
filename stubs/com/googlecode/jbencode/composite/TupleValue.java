/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Value;

import java.util.List;

/**
 * A parsed list read as a tuple: next() hands out the elements in order. The Parser makes every
 * list a TupleValue, so it is a ListValue as well.
 */
public class TupleValue extends ListValue {

	private int position = 0;

	public TupleValue(List<Value<?>> items) {
		super(items);
	}

	public boolean hasNext() {
		return position < resolve().size();
	}

	/** Throws IndexOutOfBoundsException past the last element. */
	public Value<?> next() {
		return resolve().get(position++);
	}
}
