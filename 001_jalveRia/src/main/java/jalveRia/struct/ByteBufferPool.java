/*
 * Recycles ByteBuffers through one shared instance, keeping free buffers in lists keyed by
 * capacity. getFreeBuffer reuses a free buffer of exactly the requested size or allocates a new
 * one, freeBuffer returns it to its list, and counter tracks requests minus frees.
 */
package jalveRia.struct;

import jalveRia.messages.Messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ByteBufferPool {	
	private Logger logger = Logger.getLogger(ByteBufferPool.class);

	private static ByteBufferPool pool;

	private HashMap<Integer, ArrayList<ByteBuffer> > buffers;
	private int counter;
	private boolean direct = false;
	/**
	 * Used when a caller asks for a size of zero or less.
	 */
	private static int DEFAULT_MSG_SIZE= 512;

	private ByteBufferPool()
	{
		buffers = new HashMap<Integer, ArrayList<ByteBuffer> >();
		counter = 0;
	}

	private ByteBuffer allocateNewBuffer(int size) {
		logger.trace("Allocating new buffer["+size+"]");
		try {
			ByteBuffer buffer;
			if (direct)
				buffer = ByteBuffer.allocateDirect(size);
			else
				buffer = ByteBuffer.allocate(size);
			buffer.position(0);		
			return buffer;
		} catch (Exception e) {
			logger.error("Cannot allocate new buffers: ",e);
			return null;
		}
	}

	public synchronized ByteBuffer getFreeBlkBuffer(int size) 
	{
		// Capacity is Messages.Length.PIECE plus size, so these buffers are pooled under that sum.
		return getFreeBuffer(Messages.Length.PIECE+size);
	}

	public synchronized ByteBuffer getFreeBuffer(int size)
	{

		if (size <=0)
			size = DEFAULT_MSG_SIZE;

		counter++;
		logger.debug("Buffer request, current balance = " + counter);

		ArrayList<ByteBuffer> buflist;

		if (!buffers.containsKey(size)) {
			// Registering the size here is what lets freeBuffer accept buffers of this capacity
			// later.
			buffers.put(size, buflist = new ArrayList<ByteBuffer>());
		}
		else
			buflist =  buffers.get(size);

		if ( buflist.isEmpty()) {
			return allocateNewBuffer(size);
		} else {
			// A reused buffer comes back at position 0 but keeps the limit it had when it was
			// freed.
			return buflist.remove(0);
		}
	}

	public synchronized void freeBuffer(ByteBuffer buffer) {
		if (buffer == null)
			return;

		int size = buffer.capacity();
		buffer.position(0);

		ArrayList<ByteBuffer> buflist = null;
		if (!buffers.containsKey(size)) {
			// Capacities never requested through getFreeBuffer are rejected, and the counter stays
			// unchanged.
			logger.error("Tried to free 1 buffer, but size ["+buffer.capacity()+"] doesn't exist in HashMap");
			return;
		}
		else
			buflist =  buffers.get(size);

		counter--;
		logger.debug("Buffer free, current balance = " + counter);

		buflist.add(buffer);
	}

	/**
	 * Creates the pool on first use; the class lock makes concurrent first calls share one
	 * instance.
	 */
	public static synchronized ByteBufferPool getInstance() {
		if (pool != null) {
			return pool;
		} else {
			pool = new ByteBufferPool();
			return pool;
		}
	}

	public int getCounter() {
		return counter;
	}	
}
