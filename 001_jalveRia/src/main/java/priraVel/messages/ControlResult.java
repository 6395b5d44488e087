/*
 * Carries the reply to a control command, both building reply buffers and decoding received ones.
 * The builder methods write a MessageCode command byte followed by a command-specific payload (a
 * string list, a string, an int or a result byte) into an exactly sized buffer and rewind it. The
 * decoding constructor reads the same layout from a buffer and fills the matching result field,
 * remembering the sender's ip and port for toString(). Field defaults mark values that the decoded
 * command did not carry.
 */
package priraVel.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ControlResult 
{
	private static Logger logger = Logger.getLogger(ControlResult.class);

	// Variables
	private ByteBuffer buffer = null;
	/**
	 * Stays -1 for objects built with the no-argument constructor, so toString() matches no
	 * command case for them.
	 */
	private byte cmdcode = -1;
	
	/**
	 * Only set when a LIST reply is decoded; otherwise null.
	 */
	private ArrayList<String> downloadList = null;
	private byte result_code = -1;
	private String result_string = "";
	private int result_int = -1;
	
	private String ip = "";
	private int port = 0;
	
	public ControlResult() {
	}
	
	/**
	 * Consumes the buffer from its current position; a command code outside the known set leaves
	 * every result field at its default, and a truncated payload surfaces as
	 * BufferUnderflowException.
	 */
	public ControlResult(String ip, int port, ByteBuffer buf) throws Exception {

		this.ip = ip;
		this.port = port;
		this.cmdcode = buf.get();
		switch (cmdcode) {
		case MessageCode.LIST:
			downloadList = getArrayList(buf);
			break;

		case MessageCode.STARTDOWNLOAD:
			result_code = buf.get();
			break;

		case MessageCode.STOPDOWNLOAD:
			result_code = buf.get();
			break;

		case MessageCode.DELETEPFN:
			result_code = buf.get();
			break;

		case MessageCode.SHUTDOWN:
			result_code = buf.get();
			break;

		case MessageCode.STATS:
			result_string = getString(buf);
			break;

		case MessageCode.PERCENT:
			result_int = buf.getInt();
			break;
		}
	}
	
	/**
	 * A null list is encoded as an empty one; the size is 5 bytes plus, per entry, 4 + 2 per char,
	 * e.g. ["ab","c"] gives 5 + 8 + 6 = 19 bytes.
	 */
	public void list(ArrayList<String> lfnlist) {
		if (lfnlist == null)
			lfnlist = new ArrayList<String>();
		
		int buffersize = 1 + 4; // cmdcode and LIST size
		
		for (int i=0; i<lfnlist.size(); i++) {
			// This sizing must agree with what putString writes, or the allocated buffer overflows
			// or is left with trailing unused bytes.
			buffersize += (4 + 2 * lfnlist.get(i).length()); // length and String.length()
		}
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.LIST);
		buffer.putInt(lfnlist.size());
		for (int i=0; i<lfnlist.size(); i++) {
			putString(lfnlist.get(i));
		}
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}

	public void stats(String statistics) {
		// Same layout as a request string: command byte, 4-byte char count, 2 bytes per char.
		int buffersize = 1 + 4 + 2 * statistics.length();
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STATS);
		putString(statistics);
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}
	
	public void percent(int percent) {
		int buffersize = 1 + 4; // cmdcode and percent int
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.PERCENT);
		buffer.putInt(percent);
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}
	
	public void start(byte resultcode) {
		// Command byte followed by the single result byte, which is meant to be a MessageCode
		// error code.
		int buffersize = 1 + 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STARTDOWNLOAD);
		buffer.put(resultcode);
		
		buffer.limit(buffersize);
	    buffer.position(0);		
	}
	
	public void stop(byte resultcode) {
		int buffersize = 1 + 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.STOPDOWNLOAD);
		buffer.put(resultcode);
		
		buffer.limit(buffersize);
	    buffer.position(0);			
	}
	
	public void delete(byte resultcode) {
		int buffersize = 1 + 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.DELETEPFN);
		buffer.put(resultcode);
		
		buffer.limit(buffersize);
	    buffer.position(0);			
	}

	public void shutdown(byte resultcode) {
		int buffersize = 1 + 1;
		
		buffer = ByteBuffer.allocate(buffersize);
		buffer.put(MessageCode.SHUTDOWN);
		buffer.put(resultcode);
		
		buffer.limit(buffersize);
	    buffer.position(0);
	}

	/**
	 * Writes a char-count prefix then each char as 2 bytes at the current position, so the buffer
	 * must already be allocated with room for 4 + 2 * length bytes.
	 */
	private void putString(String text) 
	{
		buffer.putInt(text.length());

		for (int j=0; j<text.length(); j++)
			buffer.putChar(text.charAt(j));
	}
	
	private String getString(ByteBuffer request)
	{

		int stringSize = request.getInt();
		logger.trace("new string, size " + stringSize);
		// Rejects a negative count or one needing more bytes than remain, before the StringBuffer
		// is sized from it.
		if (stringSize < 0 || stringSize > request.remaining() / 2)
			throw new BufferUnderflowException();
		StringBuffer sb = new StringBuffer(stringSize);

		for (int i=0; i<stringSize; i++)
		{
			sb.append(request.getChar());
		}

		logger.trace("-");
		logger.trace("new string, content <" +sb.toString()+">");


		return sb.toString();

	}
	
	private ArrayList<String> getArrayList(ByteBuffer response)
	{
		int nActiveLFN = response.getInt();
		// Each entry needs at least its 4-byte length prefix, so a count above remaining/4 cannot
		// fit and is rejected up front.
		if (nActiveLFN < 0 || nActiveLFN > response.remaining() / 4)
			throw new BufferUnderflowException();
		ArrayList<String> lfnlist = new ArrayList<String>(nActiveLFN);
		
		for (int i=0; i<nActiveLFN; i++)
		{		
			StringBuffer lfn = new StringBuffer();

			int nLength = response.getInt();
			// Each entry's length is checked against the bytes left, in the same way as in
			// getString.
			if (nLength < 0 || nLength > response.remaining() / 2)
				throw new BufferUnderflowException();
			for (int j=0; j<nLength; j++)
				lfn.append(response.getChar());

			lfnlist.add(lfn.toString());
		}

		return lfnlist;		
	}
	
	/**
	 * Maps a result byte to its text only when it indexes errorMessage; e.g. 4 returns the
	 * file-not-found text, while -1 or 11 returns an empty string.
	 */
	public static String MessagetoString(byte messageCode)
	{
		String errorMsg = "";
		int i = messageCode;

		if (  (i >= 0) && (i < MessageCode.MAXERRORS) )
			errorMsg = MessageCode.errorMessage[i];
		
		return errorMsg;
	}
	
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	public byte getResultCmd() {
		return cmdcode;
	}

	public byte getResultCode() {
		return result_code;
	}
	
	public int getResultInteger() {
		return result_int;
	}
	
	public ArrayList<String> getResultList() {
		return downloadList;
	}
	
	@Override
	public String toString() {
		// Prefixes every line with [ip:port] from the decoding constructor; the LIST case assumes
		// downloadList is non-null, which the decoding constructor guarantees for that code.
		StringBuffer sb = new StringBuffer();
		
		sb.append("["+ip+":"+port+"] ");
		switch (cmdcode) {
		case MessageCode.LIST:
			if (downloadList.isEmpty())
				sb.append("None");
			for (Iterator<String> it = downloadList.iterator(); it.hasNext();)
				sb.append("-> " + it.next() + "\n");
			break;
		case MessageCode.STARTDOWNLOAD:
		case MessageCode.STOPDOWNLOAD:
		case MessageCode.DELETEPFN:
		case MessageCode.SHUTDOWN:
			sb.append(MessagetoString(result_code));
			break;
		case MessageCode.STATS:
			sb.append(result_string);
			break;
		case MessageCode.PERCENT:
			sb.append(result_int);
			break;
		}
		
		return sb.toString();
	}
}
