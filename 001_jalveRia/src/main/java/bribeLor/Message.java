/*
 * Builds peer-to-peer request messages by encoding nested tuples with the jbencode library into a
 * byte stream held by the object. Each of GET, PUT and UPDATE replaces the stream and the debug
 * text, then writes one message: an op string, a (source ip, source port) tuple, a (destination id
 * or None, (destination ip, destination port)) tuple, and a payload tuple. The caller then reads
 * the result through length(), toByteArray() or toString(). Only the most recent builder call's
 * output is kept, and the builders return false when encoding throws an IOException.
 */
package bribeLor;

import com.googlecode.jbencode.composite.TupleType;
import com.googlecode.jbencode.composite.TupleTypeStream;
import com.googlecode.jbencode.primitive.IntegerType;
import com.googlecode.jbencode.primitive.NoneType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * This class allow to create the messages in the peer to contact other peers
 */
public class Message {
	
	/**
	 * Null until a builder runs, then a fresh stream per builder call, so length() and
	 * toByteArray() only ever reflect the last message built.
	 */
	ByteArrayOutputStream os = null;	
	/**
	 * Python-tuple-style text of the last message, set before encoding starts so it is present
	 * even if the write fails.
	 */
	String debug = null;
	
	public Message() {
	}
	
	/**
	 * Returns 0 before any builder has run; otherwise it materialises the whole byte array just to
	 * measure it, so it costs a full copy per call.
	 */
	public int length() 
	{
		if (os == null)
			return 0;
		else
			return os.toByteArray().length;
	}
	
	/**
	 * Returns null, not an empty array, when no message has been built yet.
	 */
	public byte [] toByteArray()
	{
		if (os == null)
			return null;
		else
			return os.toByteArray();		
	}
	
	@Override
	public String toString() {
		// Null until GET, PUT or UPDATE has been called at least once.
		return debug;
	}
	
	/**
	 * Encodes ("Get", (srcip, srcport), (dstID or None, (dstip, dstport)), (handle, key)); e.g.
	 * srcip "a", srcport 1, dstID null, dstip "b", dstport 2, handle "h", key 7 gives debug text
	 * ('Get',('a',1),(None,('b',2)),('h',7)).
	 */
	public boolean GET(final String srcip, final BigInteger srcport, 
						final BigInteger dstID, final String dstip, final BigInteger dstport, 
						final String handle, final BigInteger key) 
	{
		
		// Replacing the stream discards any previously built message held by this object.
		os = new ByteArrayOutputStream();
		
		// The populate bodies of the anonymous TupleType subclasses read these final locals when
		// root.write runs, not at this point.
		final String f_op = "Get";
		final String f_srcIP = srcip;
		final BigInteger f_srcPort = srcport;
		final BigInteger f_dstID = dstID;
		final String f_dstIP = dstip;
		final BigInteger f_dstPort = dstport;
		final String f_handle = handle;
		final BigInteger f_key = key;
		
		debug = "('Get',('" + srcip + "'," + srcport + ")," +
				"(" + (dstID == null ? "None" : dstID) + ",('" + dstip + "'," + dstport +"))," +
				"('" + handle + "'," + key + "))";
		
		try 
		{	
			// Nothing is encoded while the tuple tree is built; each populate is invoked in order
			// during root.write, so element order here is the wire order.
			TupleType root = new TupleType() {
	
				protected void populate(TupleTypeStream tuple)
    				throws IOException {
    				
					// msg op
					tuple.add(new Util.LiteralStringType(f_op));
				
					// (src_ip, src_port)
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							tuple.add(new Util.LiteralStringType(f_srcIP));       // src_ip
							tuple.add(new IntegerType(f_srcPort)); 		  	 // src_port
						}
					
					});
		
					// (dstID, (dst_ip, dst_port)) :
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							
							// A null destination id still occupies the first slot as a None value,
							// so the tuple keeps two elements either way.
							if ( f_dstID == null)
								tuple.add(new NoneType());
							else
								tuple.add(new IntegerType(f_dstID));  		// dstID
							
							tuple.add(new TupleType() {
			
								protected void populate(TupleTypeStream tuple)
									throws IOException {
									
									tuple.add(new Util.LiteralStringType(f_dstIP));      // dst_ip
									tuple.add(new IntegerType(f_dstPort));     	    // dst_port
								
								}
								
							});
						}
							
					});
					
					// tuple ('handle'), key )
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							
							tuple.add(new Util.LiteralStringType(f_handle));         // transaction handle
							tuple.add(new IntegerType(f_key));  		  		// key converted to big integer
							
						}				
					});
				}
			};
			
			// Drives every nested populate call and streams the encoded bytes into os.
			root.write(os);
			
			return true;
		}
		catch (IOException ex)
		{
			// On failure the trace is printed and false returned; os and debug keep whatever was
			// set before the exception.
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Same layout as GET with op "Put", except the last tuple carries a third element, value,
	 * which becomes None when null.
	 */
	public boolean PUT(final String srcip, final BigInteger srcport, 
						final BigInteger dstID, final String dstip, final BigInteger dstport, 
						final String handle, final BigInteger key, final String value) 
	{
		
		os = new ByteArrayOutputStream();
		
		final String f_op = "Put";
		final String f_srcIP = srcip;
		final BigInteger f_srcPort = srcport;
		final BigInteger f_dstID = dstID;
		final String f_dstIP = dstip;
		final BigInteger f_dstPort = dstport;
		final String f_handle = handle;
		final BigInteger f_key = key;
		final String f_value = value;
		
		
		// With value null and the GET example arguments, this yields
		// ('Put',('a',1),(None,('b',2)),('h',7,None)).
		debug = "('Put',('" + srcip + "'," + srcport + ")," +
				"(" + (dstID == null ? "None" : dstID) + ",('" + dstip + "'," + dstport +"))," +
				"('" + handle + "'," + key + "," + (value == null ? "None" : value) + "))" ;
		
		try 
		{	
			TupleType root = new TupleType() {
	
				protected void populate(TupleTypeStream tuple)
    				throws IOException {
    				
					// msg op
					tuple.add(new Util.LiteralStringType(f_op));
				
					// (src_ip, src_port)
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							tuple.add(new Util.LiteralStringType(f_srcIP));       // src_ip
							tuple.add(new IntegerType(f_srcPort)); 		  	 // src_port
						}
					
					});
		
					// (dstID, (dst_ip, dst_port)) :
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							
							if ( f_dstID == null)
								tuple.add(new NoneType());
							else
								tuple.add(new IntegerType(f_dstID));  		// dstID
							
							tuple.add(new TupleType() {
			
								protected void populate(TupleTypeStream tuple)
									throws IOException {
									
									tuple.add(new Util.LiteralStringType(f_dstIP));      // dst_ip
									tuple.add(new IntegerType(f_dstPort));     	    // dst_port
								
								}
								
							});
						}
							
					});
					
					// tuple ('handle'), key, value)
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
								throws IOException {
							
							tuple.add(new Util.LiteralStringType(f_handle));         // transaction handle
							tuple.add(new IntegerType(f_key));  		  		// key converted to big integer
							
							// A null value is written as None rather than skipped, keeping the
							// payload tuple at three elements.
							if ( f_value == null )
								tuple.add(new NoneType());
							else
								tuple.add(new Util.LiteralStringType(f_value));
							
						}				
					});
				}
			};
			
			root.write(os);
			
			return true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Encodes op "Modify" with a four-element payload tuple (handle, rpc, key, value); dstID and
	 * value fall back to None when null.
	 */
	public boolean UPDATE(final String srcip, final BigInteger srcport,
						final BigInteger dstID, final String dstip, final BigInteger dstport,
						final String handle, final BigInteger rpc, final BigInteger key,
						final String value)
	{
		os = new ByteArrayOutputStream();
		
		final String f_op = "Modify";
		final String f_srcIP = srcip;
		final BigInteger f_srcPort = srcport;
		final BigInteger f_dstID = dstID;
		final String f_dstIP = dstip;
		final BigInteger f_dstPort = dstport;
		final String f_handle = handle;
		final BigInteger f_key = key;
		final BigInteger f_rpc = rpc;
		final String f_value = value;
		
		debug = "('Modify',('" + srcip + "'," + srcport + ")," +
				"(" + (dstID == null ? "None" : dstID) + ",('" + dstip + "'," + dstport +"))," +
				"('" + handle + "'," + rpc + "," + key + "," + (value == null ? "None" : value) + "))";
		
		try
		{

			TupleType root = new TupleType()
			{
				protected void populate(TupleTypeStream tuple)
				throws IOException
				{
					// msg op
					tuple.add(new Util.LiteralStringType(f_op));

					// (src_ip, src_port)
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
						throws IOException {
							tuple.add(new Util.LiteralStringType(f_srcIP)); // src_ip
							tuple.add(new IntegerType(f_srcPort)); // src_port
						}
					});

					// (dstID, (dst_ip, dst_port)) :
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
						throws IOException {

							if ( f_dstID == null)
								tuple.add(new NoneType());                
							else
								tuple.add(new IntegerType(f_dstID));  		// dstID

							tuple.add(new TupleType() {

								protected void populate(TupleTypeStream tuple)
								throws IOException {

									tuple.add(new Util.LiteralStringType(f_dstIP));      // dst_ip
									tuple.add(new IntegerType(f_dstPort));     	    // dst_port

								}

							});
						}

					});

					// tuple ('handle'), rpc, key, value)
					tuple.add(new TupleType() {

						protected void populate(TupleTypeStream tuple)
						throws IOException {

							tuple.add(new Util.LiteralStringType(f_handle));         // transaction handle
							// rpc precedes key in the payload, matching the order shown in the
							// debug text.
							tuple.add(new IntegerType(f_rpc));  		  		// rpc
							tuple.add(new IntegerType(f_key));  		  		// key
							if ( f_value == null )
								tuple.add(new NoneType());
							else
								tuple.add(new Util.LiteralStringType(f_value));
						}
					});
				}
			};

			root.write(os);
			 
			return true;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * No builder is called on msg, so both length() calls pass 0.
	 */
	public static void main(String[] args)
	{
		Message msg = new Message();

		Util.header(msg.length());
		Util.header(msg.length());
	}
}
