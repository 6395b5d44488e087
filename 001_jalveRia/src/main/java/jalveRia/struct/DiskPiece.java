/*
 * Reads and writes one piece as a window of a shared RandomAccessFile that starts at a fixed file
 * offset, and records whether the piece has been checked. Each access locks on the file object,
 * because positioning the channel and then transferring data are two steps that access from other
 * pieces of the same file could otherwise interleave.
 */
package jalveRia.struct;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DiskPiece  {

	private RandomAccessFile 	_localFile; 
	private long 				_offset;
	private int 				_length;
	private boolean				_checked;

	public DiskPiece(RandomAccessFile file, long offset, int length) {
		_localFile   = file;
		_offset      = offset;
		_length      = length;
		_checked     = false;
	}	
	
	public void setFile(RandomAccessFile file) {
		_localFile=file;
	}
	
	public long getOffset()
	{ return _offset; }
	
	public int getLength()
	{ return _length; }
	
	public synchronized boolean getChecked()
	{ return _checked; }
	
	public synchronized void setChecked()
	{ _checked = true; }
	
	public synchronized boolean readPiece(ByteBuffer dst)
	{
		synchronized(_localFile) {
			FileChannel fc = _localFile.getChannel();
			try {
				fc.position(_offset);
				// A single read call: true means no IOException occurred, not that dst was filled.
				fc.read(dst);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	public synchronized boolean readBlock(ByteBuffer buffer, long offset)
	{
		synchronized(_localFile) {
			FileChannel fc = _localFile.getChannel();
			try {
				// offset is relative to the piece, so offset 16384 in a piece at file offset
				// 1048576 reads from byte 1064960.
				fc.position(_offset+offset);
				fc.read(buffer);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	public boolean writeBlock(ByteBuffer buffer, long offset) {
		synchronized(_localFile) {
			FileChannel fc = _localFile.getChannel();
			try {
				fc.position(_offset+offset);
				fc.write(buffer);
				return true;
			} catch (IOException ex) {ex.printStackTrace(); return false;}	
		}
	}
}
