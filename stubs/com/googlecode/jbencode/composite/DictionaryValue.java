/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode.composite;

import com.googlecode.jbencode.Value;

import java.util.Iterator;
import java.util.List;

/**
 * A parsed dictionary, iterable over its entries in the order they were read.
 */
public class DictionaryValue extends Value<List<EntryValue>> implements Iterable<EntryValue> {

	public DictionaryValue(List<EntryValue> entries) {
		super(entries);
	}

	public Iterator<EntryValue> iterator() {
		return resolve().iterator();
	}
}
