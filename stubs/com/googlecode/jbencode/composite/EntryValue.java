/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Value;
import com.googlecode.jbencode.primitive.StringValue;

/**
 * One key and value of a parsed dictionary.
 */
public class EntryValue {

	private final StringValue key;
	private final Value<?> value;

	public EntryValue(StringValue key, Value<?> value) {
		this.key = key;
		this.value = value;
	}

	public StringValue getKey() {
		return key;
	}

	public Value<?> getValue() {
		return value;
	}
}
