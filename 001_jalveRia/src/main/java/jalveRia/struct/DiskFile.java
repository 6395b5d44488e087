/*
 * Creates or reopens one file of fixed length on disk and exposes it as a RandomAccessFile.
 * allocate must run before getRAFile returns a file and before changeToReadOnly can close and
 * reopen it.
 */
package jalveRia.struct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class DiskFile {

	private RandomAccessFile	_raFile;
	private File				_file;
	private String				_path;
	private String				_name;
	private long				_length;

	public DiskFile( String path, String name, long length ) {
		_path   = path;
		_length = length;
		_name   = name;
	}
	
	public long getLength()
	{ return _length; }
	
	public String getPath()
	{ return _path; }

	public String getName()
	{ return _name; }

	public RandomAccessFile getRAFile()
	{ return _raFile; }

	public boolean allocate()
	{
		boolean bAllocated = false;
		_file   = new File(_path + File.separator + _name);
		_raFile = null;
		
		// An existing file of exactly the expected length is only reopened and allocate returns
		// false; otherwise the directories are created, the length is set and it returns true.
		if ( _file.exists() && ( _file.length() == _length) ) { // Just open file
			try {
				_raFile = new RandomAccessFile(_file, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}  
		} 
		else { // Allocate the file
			buildDirectoryStructure( _path );
			try {
				_raFile = new RandomAccessFile(_file, "rw");
				// setLength extends or truncates the file to the declared length.
				_raFile.setLength(_length);
			} catch ( Exception e) { e.printStackTrace();}
			bAllocated = true;
		}
		return bAllocated;
	}
	
	private void buildDirectoryStructure(String path) {
		new File(path).mkdirs();
	}
	
	public boolean changeToReadOnly() {
		boolean b=false;
		try {
			 _raFile.close(); 
			 _raFile = new RandomAccessFile(_file,"r");
			 b=true;
		} 
		catch (Exception e) { e.printStackTrace();}
		return b;
	}
}
