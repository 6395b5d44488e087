/*
 * Holds one decoded reply: a bencoded tuple of a name, a source tuple (ID, (address, port)), a
 * destination tuple (address, port) and a body whose shape depends on the name. A name of exactly
 * Modify selects a body of (handle, rpc, key, value); any other name selects (handle, success,
 * key, value, dictionary). PPServer's receive thread builds one per message, calls parse and files
 * it under getHandle, while toString renders the same tuple layout as text, printing None for an
 * absent ID or value.
 */
package bribeLor;

import com.googlecode.jbencode.Parser;
import com.googlecode.jbencode.Value;
import com.googlecode.jbencode.composite.DictionaryValue;
import com.googlecode.jbencode.composite.EntryValue;
import com.googlecode.jbencode.composite.TupleValue;
import com.googlecode.jbencode.primitive.BooleanValue;
import com.googlecode.jbencode.primitive.IntegerValue;
import com.googlecode.jbencode.primitive.StringValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class Result {

	String name = null;
	BigInteger ID = null;

	String srcaddr = null;
	BigInteger srcport = null;
	String dstaddr = null;
	BigInteger dstport = null;
	String handle = null;
	/**
	 * Stays true for Modify messages, whose body carries rpc instead of a flag.
	 */
	boolean success = true;
	BigInteger rpc = null;
	BigInteger key = null;
	/**
	 * Stays null when the value slot holds something other than a bencoded string.
	 */
	String keyvalue = null;
	String dictvalue = null;

	public Result() {
	}

	public String getValue() {
		return keyvalue;
	}

	public String getKey() {
		// Lowercase hex without leading zeros, e.g. 255 gives ff; key is null until parse has run.
		return key.toString(16);
	}

	public String getHandle() {
		return handle;
	}

	public boolean getSuccess() {
		return success;
	}

	public BigInteger getID() {
		return ID;
	}
	
	public BigInteger getRPC() {
		return rpc;
	}

	@Override
	public String toString() {
		// matches compares the whole string, so only the exact name Modify takes this branch; name
		// is null before parse.
		if (name.matches("Modify")) {			
			return "('" + name + "',(" + (ID == null ? "None" : ID) + ",('" + srcaddr
					+ "'," + srcport + ")),('" + dstaddr + "'," + dstport
					+ "),('" + handle + "'," + rpc + "," + key + "," + (keyvalue == null ? "None" : keyvalue) + "))";
		} else {
			return "('" + name + "',(" + (ID == null ? "None" : ID) + ",('" + srcaddr
					+ "'," + srcport + ")),('" + dstaddr + "'," + dstport
					+ "),('" + handle + "'," + success + "," + key + ","
					+ (keyvalue == null ? "None" : keyvalue) + "," + dictvalue + "))";
		}
	}

	public void parse(InputStream is) throws IOException {
		Parser parser = new Parser();
		StringValue strval = null;
		IntegerValue number = null;
		BooleanValue bool = null;
		TupleValue srctuple = null;
		TupleValue srcsubtuple = null;
		TupleValue dsttuple = null;

		// Each cast throws ClassCastException if an element has another type; PPServer's generic
		// catch then drops that message.
		TupleValue root = (TupleValue) parser.parse(is);

		strval = (StringValue) root.next();
		this.name = new String(strval.resolve());

		// Loading and checking source
		srctuple = (TupleValue) root.next();
		number = (IntegerValue) srctuple.next();
		this.ID = number.resolve();

		srcsubtuple = (TupleValue) srctuple.next();
		strval = (StringValue) srcsubtuple.next();
		this.srcaddr = new String(strval.resolve());
		number = (IntegerValue) srcsubtuple.next();
		this.srcport = number.resolve();
		srcsubtuple.hasNext();

		srctuple.hasNext();

		// Loading and checking destination tuple
		dsttuple = (TupleValue) root.next();
		strval = (StringValue) dsttuple.next();
		this.dstaddr = new String(strval.resolve());
		number = (IntegerValue) dsttuple.next();
		this.dstport = number.resolve();
		dsttuple.hasNext();

		// Parsing either Result tuple or Modify tuple
		if (this.name.matches("Modify")) {
			this.parseModify((TupleValue) root.next());
		} else {
			this.parseResult((TupleValue) root.next());
		}
	}

	private void parseResult(TupleValue maintuple) throws IOException {

		StringValue strval = null;
		IntegerValue number = null;
		BooleanValue bool = null;
		
		strval = (StringValue) maintuple.next();
		this.handle = new String(strval.resolve());

		bool = (BooleanValue) maintuple.next();
		this.success = bool.resolve();

		number = (IntegerValue) maintuple.next();
		this.key = number.resolve();

		// A non-string value leaves keyvalue null, which toString shows as None.
		Value<?> val = maintuple.next();
		if (val instanceof StringValue) {
			this.keyvalue = new String(((StringValue) val).resolve());
		}

		val = maintuple.next();
		// Renders the dictionary as text, e.g. entries a=1 and b="x" give {  "a" -> 1, "b" -> "x",
		// } with a trailing comma; dictvalue stays null if the slot is not a dictionary.
		StringBuffer dictstr = new StringBuffer();
		if (val instanceof DictionaryValue) {
			DictionaryValue dictval = (DictionaryValue) val;
			dictstr.append("{ ");
			for (EntryValue pair : dictval) {
				dictstr.append(" \"" + new String(pair.getKey().resolve())
						+ "\" -> ");
				if (pair.getValue() instanceof IntegerValue) {
					number = (IntegerValue) pair.getValue();
					dictstr.append(number.resolve().toString());
				} else if (pair.getValue() instanceof StringValue) {
					dictstr.append('"'
							+ new String(((StringValue) pair.getValue())
									.resolve()) + '"');
				} else {
					dictstr.append("Unrecognized type");
				}
				dictstr.append(",");
			}
			dictstr.append(" }");
			this.dictvalue = dictstr.toString();
		}
		maintuple.hasNext();
	}

	private void parseModify(TupleValue maintuple) throws IOException {

		StringValue strval = null;
		IntegerValue number = null;
		BooleanValue bool = null;

		strval = (StringValue) maintuple.next();
		this.handle = new String(strval.resolve());

		// Loading the RPC value
		number = (IntegerValue) maintuple.next();
		this.rpc = number.resolve();

		// Loading the key
		number = (IntegerValue) maintuple.next();
		this.key = number.resolve();

		Value<?> val = maintuple.next();
		if (val instanceof StringValue) {
			this.keyvalue = new String(((StringValue) val).resolve());
		}

		maintuple.hasNext();
	}
}
