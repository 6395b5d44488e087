/*
 * Supports the wire format: turning an int into a 4-byte big-endian header and back, and bencoding
 * or bdecoding lists of strings with jbencode. LiteralStringType adapts a Java String to
 * jbencode's StringType so bencodeList can write it, and main prints header round trips for 0 to
 * 992 in steps of 32.
 */
package bribeLor;

import com.googlecode.jbencode.Parser;
import com.googlecode.jbencode.Value;
import com.googlecode.jbencode.composite.DictionaryValue;
import com.googlecode.jbencode.composite.ListType;
import com.googlecode.jbencode.composite.ListTypeStream;
import com.googlecode.jbencode.composite.ListValue;
import com.googlecode.jbencode.primitive.StringType;
import com.googlecode.jbencode.primitive.StringValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Util {

	/**
	 * Length and written bytes both come from getBytes in the default charset, so they always
	 * agree.
	 */
	public static class LiteralStringType extends StringType implements
			Comparable<LiteralStringType> {
		/** the value */
		private final String value;

		/**
		 * Construct it from a String.
		 */
		public LiteralStringType(String value) {
			this.value = value;
		}

		protected long getLength() {
			return value.getBytes().length;
		}

		protected void writeValue(OutputStream os) throws IOException {
			os.write(value.getBytes());
		}

		@Override
		public int compareTo(LiteralStringType o) {
			// Arguments are swapped, so sorting by this order is descending by string value.
			return o.value.compareTo(value);
		}
	}

	private static Logger logger = Logger.getLogger(Util.class);

	/**
	 * Takes the top 8 bits and then shifts left, giving the most significant byte first, e.g. 300
	 * becomes [0, 0, 1, 44], the same layout as PPServer's BIG_ENDIAN buffers.
	 */
	public static byte[] header(int number) {
		byte[] uint = new byte[Integer.BYTES];

		for (int i = 0; i < uint.length; i++) {
			uint[i] = (byte) (number >> 24);
			number <<= 8;
		}
		logger.trace("(int->data) data = [" + uint[0] + "," + uint[1] + ","
				+ uint[2] + "," + uint[3] + "] int = " + number);
		return uint;
	}

	/**
	 * Masking with 0xff undoes sign extension, so byte -1 counts as 255; e.g. [0, 0, 1, 44] gives
	 * 300. The array needs at least 4 bytes.
	 */
	public static int header(byte[] header) {
		int uint = 0;
		uint |= header[0] & 0xff;
		uint <<= 8;
		uint |= header[1] & 0xff;
		uint <<= 8;
		uint |= header[2] & 0xff;
		uint <<= 8;
		uint |= header[3] & 0xff;
		logger.trace("(data->int) data = [" + header[0] + "," + header[1] + ","
				+ header[2] + "," + header[3] + "] int = " + uint);
		return uint;
	}

	/**
	 * The root must be a list whose elements are all strings; a dictionary, list or other element
	 * raises IOException, and a non-list root fails the cast.
	 */
	public static ArrayList<String> bdecodeList(InputStream is)
			throws IOException {
		Parser parser = new Parser();
		ArrayList<String> results = new ArrayList<String>();

		ListValue root = (ListValue) parser.parse(is);
		for (Value<?> value : root) {
			if (value instanceof DictionaryValue) {
				throw new IOException("Expected String bencoded type");
			} else if (value instanceof StringValue) {
				results.add(new String(((StringValue) value).resolve()));
			} else if (value instanceof ListValue) {
				throw new IOException("Expected String bencoded type");
			} else {
				throw new IOException("Unrecognized bencoded type");
			}
		}
		if (logger.isTraceEnabled())
			for (String value : results)
				logger.trace("bdecoded: " + value);
		return results;
	}

	public static ArrayList<String> bdecodeList(String str) throws IOException {
		// Null input, empty input or input not starting with the list marker l returns an empty
		// list instead of failing.
		if (str == null || str.length() < 1 || str.charAt(0) != 'l')
			return new ArrayList<String>();
		return bdecodeList(new ByteArrayInputStream(str.getBytes()));
	}

	/**
	 * E.g. ["ab", "c"] becomes l2:ab1:ce; returns null if writing fails.
	 */
	public static String bencodeList(List<String> list) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String bencoded = "";
		final List<String> strings = list;
		try {
			ListType root = new ListType() {
				@Override
				protected void populate(ListTypeStream streamer)
						throws IOException {
					for (String str : strings) {
						streamer.add(new LiteralStringType(str));
					}
				}
			};
			root.write(os);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		bencoded = new String(os.toByteArray());
		logger.trace("bencoded: " + bencoded);
		return bencoded;
	}

	public static void main(String args[]) {
		int b;
		for (int i = 0; i < 1024; i += 32) {
			byte[] a = Util.header(i);
			b = Util.header(a);
			System.out.println("int " + i + " -> data = [" + a[0] + "," + a[1]
					+ "," + a[2] + "," + a[3] + "] -> int " + b);
		}
	}
}
