/*
 * Builds control command requests as ByteBuffers using the MessageCode command bytes, and decodes
 * strings from such buffers. Each builder records the command type, allocates a buffer sized
 * exactly for its payload, writes a command byte followed by length-prefixed UTF-16 strings, then
 * rewinds it for reading via getBuffer(). The static getString reads back one such length-prefixed
 * string.
 */
package priraVel.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ControlMessage 
{
	private static Logger logger = Logger.getLogger(ControlMessage.class);

	// Variables
	private ByteBuffer buffer;
	/**
	 * -1 marks an object on which no builder has been called yet; each builder overwrites both
	 * type and buffer.
	 */
	private byte type = -1;
	
	/* Control Commands for :
	 * 
	 * list 			<>	
	 * 
	 * start/stop.      <lfn>
	 * delete           <pfn>
	 * shutdown			<>
	 * stats			<lfn>
	 * percent			<lfn>
	 */
	
	public void list() {
		this.type = MessageCode.LIST;
		// LIST carries no arguments, so the buffer is just the single command byte.
		int buffersize = 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.LIST);
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}

	public void stats(String lfn) {
		this.type = MessageCode.STATS;
		// 1 command byte + 4-byte length + 2 bytes per char; e.g. lfn "abc" gives 5 + 6 = 11
		// bytes.
		int buffersize = 5 + lfn.length() * 2;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STATS);
		// The prefix is the char count, not the byte count, and getString reads it as such.
		buffer.putInt(lfn.length());
		for (int i=0; i<lfn.length(); i++)
			buffer.putChar(lfn.charAt(i));
		
		// After the puts the position sits at the end; resetting it to 0 lets whoever takes
		// getBuffer() read from the command byte without calling flip().
		buffer.limit(buffersize);
	    buffer.position(0);
	}
	
	public void percent(String lfn) {
		this.type = MessageCode.PERCENT;
		int buffersize = 5 + lfn.length() * 2;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.PERCENT);
		buffer.putInt(lfn.length());
		for (int i=0; i<lfn.length(); i++)
			buffer.putChar(lfn.charAt(i));
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}
	
	public void start(String lfn, String rlsurl) {
		this.type = MessageCode.STARTDOWNLOAD;
		// Two length-prefixed strings after the command byte; e.g. lfn "ab" and rlsurl "xyz" give
		// 5 + 4 + 4 + 6 = 19 bytes.
		int buffersize = 5 + lfn.length() * 2 + 4 + rlsurl.length() * 2;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STARTDOWNLOAD);
		buffer.putInt(lfn.length());
		for (int i=0; i<lfn.length(); i++)
			buffer.putChar(lfn.charAt(i));
		
		buffer.putInt(rlsurl.length());
		for (int i=0; i<rlsurl.length(); i++)
			buffer.putChar(rlsurl.charAt(i));
		
		buffer.limit(buffersize);
	    buffer.position(0);		
	}
	
	public void stop(String lfn) {
		this.type = MessageCode.STOPDOWNLOAD;
		int buffersize = 5 + lfn.length() * 2;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STOPDOWNLOAD);
		buffer.putInt(lfn.length());
		for (int i=0; i<lfn.length(); i++)
			buffer.putChar(lfn.charAt(i));
		
		buffer.limit(buffersize);
	    buffer.position(0);			
	}
	
	public void delete(String pfn) {
		this.type = MessageCode.DELETEPFN;
		int buffersize = 5 + pfn.length() * 2;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.DELETEPFN);
		buffer.putInt(pfn.length());
		for (int i=0; i<pfn.length(); i++)
			buffer.putChar(pfn.charAt(i));
		
		buffer.limit(buffersize);
	    buffer.position(0);			
	}

	public void shutdown() {
		this.type = MessageCode.SHUTDOWN;
		int buffersize = 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.SHUTDOWN);
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}

	/**
	 * Reads a 4-byte char count and then that many chars, advancing the caller's buffer; a
	 * negative count or one needing more than the remaining bytes throws BufferUnderflowException
	 * before any allocation.
	 */
	public static String getString(ByteBuffer request)
	{
		int stringSize = request.getInt();
		if (stringSize < 0 || stringSize > request.remaining() / 2)
			throw new BufferUnderflowException();
		StringBuffer sb = new StringBuffer(stringSize);

		for (int i=0; i<stringSize; i++)
		{
			sb.append(request.getChar());
		}
		
		return sb.toString();
	}
	
	public byte getType() {
		return this.type;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}
}
