package priraVel.messages;

/**
 * The applications' specific error return code : when a call occurs and the server is unable to 
 * satisfy the request an appropriate error code is set.
 */
public class MessageCode 
{

	// Error codes
	public static final byte MAXERRORS = 11;
	/**
	 * Error codes travel as the result byte after the command byte. They may therefore share
	 * values with the command types below.
	 */
	public static final byte OK = 0;
	public static final byte ERROR_BIND = 1; // Error! Cannot bind for incoming connections
	public static final byte ERROR_BYTEBUFFERPOOL = 2;	// Error! Cannot set the BLOCK SIZE for the ByteBufferPool class
	public static final byte ERROR_SIZE_MISMATCH = 3; // Error! RLS size and file size do not match
	public static final byte ERROR_FILE_NOT_FOUND = 4;	// Error! File not found
	public static final byte ERROR_RLS = 5;	// Error! Unknown RLS error!
	public static final byte ERROR_FILE = 6; // Error! Cannot find file size for file 
	public static final byte ERROR_THREAD = 7; // Error! Thread terminated with unknown exception
	public static final byte ERROR_DELETE_FILE = 8; // Error! Cannot delete file
	public static final byte ERROR_MKDIR = 9; // Error! Cannot create directory
	public static final byte ERROR_IO = 10; // Error! Cannot connect to the RLS
	
	
	/**
	 * Indexed by error code, so entry i must describe the constant whose value is i. A new code
	 * needs its text in the matching slot.
	 */
	public static final String errorMessage[] = new String[]{"OK",
		"Error! Cannot bind for incoming connections",
		"Error! Cannot set the BLOCK SIZE for the ByteBufferPool class",
		"Error! RLS size and file size do not match",
		"Error! File not found",
		"Error! Unknown RLS error!",
		"Error! Cannot find file size for file",
		"Error! Thread terminated with unknown exception",
		"Error! Cannot delete file",
		"Error! Cannot create directory",
		"Error! Cannot connect to the RLS" };

	
	// commands types
	public static final byte LIST = 0;                // Lists the LFN that are being downloaded			
	public static final byte STARTDOWNLOAD = 1;		  // Start the download of Logical File Name
	public static final byte STOPDOWNLOAD = 2;        // Stop the download of Logical File Name
	public static final byte DELETEPFN = 3;           // Delete a physical file (PFN)
	public static final byte SHUTDOWN = 4;            // Shutdowns the service
	/**
	 * Like the types above, these values are the first byte of both a request and its reply. Both
	 * sides switch on them.
	 */
	public static final byte STATS = 5;
	public static final byte PERCENT = 6;
}
