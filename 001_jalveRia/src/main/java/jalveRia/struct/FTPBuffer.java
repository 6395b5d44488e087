package jalveRia.struct;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.globus.ftp.Buffer;
import org.globus.ftp.DataSink;

/**
 * A DataSink that collects GridFTP data into one pooled buffer. release() gives the buffer back to
 * the pool.
 */
public class FTPBuffer implements DataSink {
	private Logger logger = Logger.getLogger(FTPBuffer.class);	
	private ByteBuffer buffer;
	
	public FTPBuffer (int length) {
		// Capacity is length + 13. clear() undoes the limit left by the buffer's previous user.
		buffer = ByteBufferPool.getInstance().getFreeBlkBuffer(length);
		buffer.clear();
		buffer.position(0);
	}

	@Override
	public void write(Buffer buf) throws IOException {
		// Data is appended in arrival order: the first getLength() bytes of buf. buf.getOffset()
		// is only logged, not used to place the data.
		buffer.put(buf.getBuffer(), 0, buf.getLength());
		logger.debug("FTPBuffer: Offset= "+buf.getOffset()+" Length="+buf.getLength());
	}
	
	@Override
	public void close() throws IOException {}

	public void release() {
		ByteBufferPool.getInstance().freeBuffer(buffer);
	}
	
	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setLimit(int limit) {
		buffer.limit(limit);
	}
	
	public void position(int pos) {
		buffer.position(pos);
	}
	
	public void clear() {
		buffer.clear();		
	}
}
