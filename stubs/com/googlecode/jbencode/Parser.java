/*
 * Stand-in for com.googlecode.jbencode (the jbencode library), which is not served on Maven
 * Central: only the members bribeLor and jalveRia.rls call.
 */
package com.googlecode.jbencode;

import com.googlecode.jbencode.composite.DictionaryValue;
import com.googlecode.jbencode.composite.EntryValue;
import com.googlecode.jbencode.composite.TupleValue;
import com.googlecode.jbencode.primitive.BooleanValue;
import com.googlecode.jbencode.primitive.IntegerValue;
import com.googlecode.jbencode.primitive.StringValue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one bencoded value from a stream, byte by byte, so nothing after it is consumed.
 * Markers: a digit starts a string <len>:<bytes>, i<n>e is an integer, l...e a list (tuples are
 * written the same way), d...e a dictionary with string keys, n is None (a Value resolving to
 * null), t and f are the booleans True and False. Every list is parsed as a TupleValue, which is
 * also a ListValue, so callers may cast it to either.
 */
public class Parser {

	public Value<?> parse(InputStream is) throws IOException {
		return read(is, next(is));
	}

	private Value<?> read(InputStream is, int c) throws IOException {
		switch (c) {
		case 'i':
			return new IntegerValue(new BigInteger(until(is, 'e')));
		case 'n':
			return new Value<Object>(null);
		case 't':
			return new BooleanValue(Boolean.TRUE);
		case 'f':
			return new BooleanValue(Boolean.FALSE);
		case 'l':
			List<Value<?>> items = new ArrayList<Value<?>>();
			while ((c = next(is)) != 'e')
				items.add(read(is, c));
			return new TupleValue(items);
		case 'd':
			List<EntryValue> entries = new ArrayList<EntryValue>();
			while ((c = next(is)) != 'e') {
				Value<?> key = read(is, c);
				if (!(key instanceof StringValue))
					throw new IOException("bencode: dictionary key is not a string");
				entries.add(new EntryValue((StringValue) key, parse(is)));
			}
			return new DictionaryValue(entries);
		default:
			if (c < '0' || c > '9')
				throw new IOException("bencode: unknown marker '" + (char) c + "'");
			int length = Integer.parseInt((char) c + until(is, ':'));
			byte[] bytes = is.readNBytes(length);
			if (bytes.length < length)
				throw new EOFException("bencode: string cut short");
			return new StringValue(bytes);
		}
	}

	private int next(InputStream is) throws IOException {
		int c = is.read();
		if (c < 0)
			throw new EOFException("bencode: stream ended inside a value");
		return c;
	}

	private String until(InputStream is, char end) throws IOException {
		StringBuilder text = new StringBuilder();
		int c;
		while ((c = next(is)) != end)
			text.append((char) c);
		return text.toString();
	}
}
