/*
 * Stand-in for a node of the DHT overlay that bribeLor.PPServer talks to, which can't be had:
 * a single node that holds every key itself, in memory, and answers Get, Put and Modify.
 * Each message is its own TCP connection: a 4-byte big-endian length, then the bencoded body.
 * The reply goes on a new connection to the sender's (srcip, srcport).
 * Run: java -cp <classes> overlay.Node <port>   (listens on 127.0.0.1)
 */
package overlay;

import com.googlecode.jbencode.Parser;
import com.googlecode.jbencode.Value;
import com.googlecode.jbencode.composite.TupleValue;
import com.googlecode.jbencode.primitive.IntegerValue;
import com.googlecode.jbencode.primitive.StringValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Node {

	static final BigInteger ID = new BigInteger(160, new Random());
	static final Random rpcs = new Random();
	static int port;
	/** key -> value bytes */
	static Map<BigInteger, byte[]> values = new HashMap<BigInteger, byte[]>();
	/** key -> rpc handed out by the last Put with value None, to be given back by Modify */
	static Map<BigInteger, BigInteger> pending = new HashMap<BigInteger, BigInteger>();

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("overlay node " + ID + " on 127.0.0.1:" + port);
		while (true) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				answer((TupleValue) new Parser().parse(new ByteArrayInputStream(body)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** (op, (srcip, srcport), (dstID|None, (dstip, dstport)), payload) */
	static void answer(TupleValue msg) throws IOException {
		String op = text(msg.next());
		TupleValue src = (TupleValue) msg.next();
		String srcip = text(src.next());
		BigInteger srcport = number(src.next());
		msg.next();
		TupleValue p = (TupleValue) msg.next();
		String handle = text(p.next());
		Object[] payload;
		String name = "Result";
		if (op.equals("Get")) {
			BigInteger key = number(p.next());
			byte[] value = values.get(key);
			payload = new Object[] { handle, value != null, key, value, new HashMap<String, Object>() };
		} else if (op.equals("Put")) {
			BigInteger key = number(p.next());
			Value<?> value = p.next();
			if (value instanceof StringValue) {
				values.put(key, ((StringValue) value).resolve());
				payload = new Object[] { handle, true, key, values.get(key), new HashMap<String, Object>() };
			} else {
				// a read for a later Modify: hand out an rpc with the current value
				BigInteger rpc = BigInteger.valueOf(rpcs.nextInt(Integer.MAX_VALUE));
				pending.put(key, rpc);
				name = "Modify";
				payload = new Object[] { handle, rpc, key, values.get(key) };
			}
		} else if (op.equals("Modify")) {
			BigInteger rpc = number(p.next());
			BigInteger key = number(p.next());
			byte[] value = ((StringValue) p.next()).resolve();
			// only the rpc of the last read of this key may write it
			boolean success = rpc.equals(pending.get(key));
			if (success) {
				pending.remove(key);
				values.put(key, value);
			}
			payload = new Object[] { handle, success, key, values.get(key), new HashMap<String, Object>() };
		} else {
			throw new IOException("unknown operation " + op);
		}
		// (name, (ID, (addr, port)), (addr, port), payload)
		Object[] reply = { name, new Object[] { ID, new Object[] { "127.0.0.1", port } },
				new Object[] { srcip, srcport }, payload };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		write(body, reply);
		try (Socket s = new Socket(srcip, srcport.intValue())) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(body.size());
			body.writeTo(out);
			out.flush();
		}
	}

	static String text(Value<?> v) {
		return new String(((StringValue) v).resolve());
	}

	static BigInteger number(Value<?> v) {
		return ((IntegerValue) v).resolve();
	}

	/** bencode, with n for None and t/f for booleans as the Parser reads them */
	static void write(ByteArrayOutputStream out, Object o) throws IOException {
		if (o == null)
			out.write('n');
		else if (o instanceof Boolean)
			out.write((Boolean) o ? 't' : 'f');
		else if (o instanceof BigInteger || o instanceof Integer)
			out.write(("i" + o + "e").getBytes("US-ASCII"));
		else if (o instanceof String)
			write(out, ((String) o).getBytes("US-ASCII"));
		else if (o instanceof byte[]) {
			out.write((((byte[]) o).length + ":").getBytes("US-ASCII"));
			out.write((byte[]) o);
		} else if (o instanceof Object[]) {
			out.write('l');
			for (Object item : (Object[]) o)
				write(out, item);
			out.write('e');
		} else {
			out.write('d');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				write(out, e.getKey());
				write(out, e.getValue());
			}
			out.write('e');
		}
	}
}
