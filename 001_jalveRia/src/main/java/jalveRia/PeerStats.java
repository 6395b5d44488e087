/*
 * Keeps per-connection traffic statistics: byte totals, smoothed send and receive rates, and
 * per-type message counters. Callers report traffic through receivedBytes, sentBytes and
 * statisticSent, and report message types through addSendMsg and addRecvMsg using the PeerState
 * type constants. The getters and print methods read these values back under the same object lock.
 * The two static format methods turn byte counts into short readable strings. addMesgStats folds
 * another instance's message counters into this one, so counts can be summed across connections.
 */
package jalveRia;

import jalveRia.metrics.Average;
import jalveRia.properties.GTParameters;

import org.apache.log4j.Logger;

/*** 
 * Enables to keep track of essential information/metrics
 * of related [PeerState] instance:
 * 	* upload speed and download speed and other statistics
 * 	* messages sent/received per message type 
 */
public class PeerStats {

	private Logger logger = Logger.getLogger(PeerStats.class);

	private int pieceLength;

	/**
	 * Rolling averages built by Average.getInstance; each rate getter returns the current average
	 * of one of them as an int.
	 */
	private Average receptionSpeed;
	private long totalBytesReceived;
	private Average sendingSpeed;
	private long totalBytesSent;
	private Average statisticSentSpeed;

	/**
	 * One received and one sent counter for each PeerState message type except HANDLE; they only
	 * grow, are read by printMesgRecv and printMesgSend, and are merged by addMesgStats.
	 */
	private int nRecvINVALID = 0;
	private int nSendINVALID = 0;
	private int nRecvKEEPALIVE = 0;
	private int nSendKEEPALIVE = 0;
	private int nRecvCHOKED = 0;
	private int nSendCHOKED = 0;
	private int nRecvUNCHOKED = 0;
	private int nSendUNCHOKED = 0;
	private int nRecvINTERESTED = 0;
	private int nSendINTERESTED = 0;
	private int nRecvUNINTERESTED = 0;
	private int nSendUNINTERESTED = 0;
	private int nRecvHAVE = 0;
	private int nSendHAVE = 0;
	private int nRecvBITFIELD = 0;
	private int nSendBITFIELD = 0;
	private int nRecvREQUEST = 0;
	private int nSendREQUEST = 0;
	private int nRecvPIECE = 0;
	private int nSendPIECE = 0;
	private int nRecvCANCEL = 0;
	private int nSendCANCEL = 0;
	private int nRecvPEX = 0;
	private int nSendPEX = 0;
	private int nRecvURI = 0;
	private int nSendURI = 0;

	/**
	 * Takes the refresh rate and period of each average from the receptionSpeed.*, sendingSpeed.*
	 * and statisticSentSpeed.* entries of GTParameters.
	 */
	public PeerStats(int pieceLength) throws Exception {
		this.pieceLength = pieceLength;

		receptionSpeed = Average
		.getInstance(GTParameters.getInt("receptionSpeed.refreshRate"),
				GTParameters.getInt("receptionSpeed.period"));
		sendingSpeed = Average.getInstance(GTParameters
				.getInt("sendingSpeed.refreshRate"), GTParameters
				.getInt("sendingSpeed.period"));
		statisticSentSpeed = Average.getInstance(GTParameters
				.getInt("statisticSentSpeed.refreshRate"), GTParameters
				.getInt("statisticSentSpeed.period"));
		totalBytesSent = 0;
		totalBytesReceived = 0;
	}

	/**
	 * Uses one refreshRate and period for all three averages; the byte totals keep their default
	 * of zero.
	 */
	public PeerStats(int pieceLength, int refreshRate, int period)
	throws Exception {
		this.pieceLength = pieceLength;
		receptionSpeed = Average.getInstance(refreshRate, period);
		sendingSpeed = Average.getInstance(refreshRate, period);
		statisticSentSpeed = Average.getInstance(refreshRate, period);
	}

	/**
	 * Adds length to the running total and feeds it to the reception average, so getDownloadRate
	 * reflects recent traffic while getTotalDownloadedBytes keeps the sum.
	 */
	public synchronized void receivedBytes(int length) {

		totalBytesReceived += length;
		receptionSpeed.addValue(length);
	}

	public synchronized void sentBytes(int length) {

		totalBytesSent += length;
		sendingSpeed.addValue(length);

	}

	/**
	 * Feeds only statisticSentSpeed; unlike sentBytes, it adds nothing to totalBytesSent.
	 */
	public synchronized void statisticSent(int length) {
		statisticSentSpeed.addValue(length);
	}

	public synchronized String getUploadRateFormated() {
		return format(sendingSpeed.getAverage()) + "/s";
	}

	public synchronized String getDownloadRateFormated() {
		return format(receptionSpeed.getAverage()) + "/s";
	}

	public synchronized int getUploadRate() {
		return sendingSpeed.getAverage();
	}

	public synchronized int getDownloadRate() {
		return receptionSpeed.getAverage();
	}

	public synchronized long getTotalDownloadedBytes() {
		return totalBytesReceived;
	}

	public synchronized long getTotalUploadedBytes() {
		return totalBytesSent;
	}

	public synchronized String getStatisticSentFormated() {
		return format(statisticSentSpeed.getAverage()) + "/s";
	}

	public synchronized int getStatisticSent() {
		return statisticSentSpeed.getAverage();
	}

	/**
	 * Prints the whole unit and one truncated decimal digit. The remainder is divided by about a
	 * tenth of the unit (103 of 1024, 105472 = 103·1024, 108003328 = 105472·1024), so the digit
	 * stays within 0..9. Example: 1536 gives 1 and 512/103 = 4, so the result is "1.4 kB". An int
	 * never reaches 1024^4, so every int of at least 1024^3 takes the GB branch.
	 */
	public static String format(int n) {
		if (n < 1024)
			return n + " B";
		if (n < 1024 * 1024)
			return (n / 1024) + "." + (n % 1024 / 103) + " kB";
		else if (n < 1024 * 1024 * 1024)
			return (n / (1024 * 1024)) + "." + ((n % (1024 * 1024)) / 105472)
			+ " MB";
		else if (n < 1024l * 1024l * 1024l * 1024l)
			return (n / (1024 * 1024 * 1024))
			+ "."
			+ ((n % (1024 * 1024 * 1024)) / 108003328) + " GB";
		else
			return "A lot, over 1TB!!!";
	}

	/**
	 * Same layout as the int version. Values of 1024^4 or more get the fixed text.
	 */
	public static String format(long n) {
		// Only the GB branch needs long constants; the smaller bounds fit in an int, so their
		// products cannot overflow. Example: 3·1024^3 gives 3 and a remainder of 0, so the result
		// is "3.0 GB".
		if (n < 1024)
			return n + " B";
		if (n < 1024 * 1024)
			return (n / 1024) + "." + (n % 1024 / 103) + " kB";
		else if (n < 1024 * 1024 * 1024)
			return (n / (1024 * 1024)) + "." + ((n % (1024 * 1024)) / 105472)
			+ " MB";
		else if (n < 1024l * 1024l * 1024l * 1024l)
			return (n / (1024l * 1024l * 1024l))
			+ "."
			+ ((n % (1024l * 1024l * 1024l)) / 108003328l) + " GB";

		return "A lot, over 1TB!!!";
	}

	/**
	 * Unknown types, including HANDLE, are logged as errors and counted nowhere.
	 */
	public synchronized void addSendMsg(byte type) {
		switch (type) {
		case PeerState.UNCHOKED:
			nSendUNCHOKED++;
			break;
		case PeerState.CHOKED:
			nSendCHOKED++;
			break;
		case PeerState.INTERESTED:
			nSendINTERESTED++;
			break;
		case PeerState.UNINTERESTED:
			nSendUNINTERESTED++;
			break;
		case PeerState.HAVE:
			nSendHAVE++;
			break;
		case PeerState.BITFIELD:
			nSendBITFIELD++;
			break;
		case PeerState.REQUEST:
			nSendREQUEST++;
			break;
		case PeerState.PIECE:
			nSendPIECE++;
			break;
		case PeerState.PEX:
			nSendPEX++;
			break;
		case PeerState.URI:
			nSendURI++;
			break;
		case PeerState.CANCEL:
			nSendCANCEL++;
			break;
		case PeerState.INVALID:
			nSendINVALID++;
			break;
		case PeerState.KEEPALIVE:
			nSendKEEPALIVE++;
			break;
		default:
			logger.error("error reading message type");
		}

	}

	/**
	 * Mirrors addSendMsg for messages received from the remote peer.
	 */
	public synchronized void addRecvMsg(byte type) {
		switch (type) {
			case PeerState.UNCHOKED:
				nRecvUNCHOKED++;
				break;
			case PeerState.CHOKED:
				nRecvCHOKED++;
				break;
			case PeerState.INTERESTED:
				nRecvINTERESTED++;
				break;
			case PeerState.UNINTERESTED:
				nRecvUNINTERESTED++;
				break;
			case PeerState.HAVE:
				nRecvHAVE++;
				break;
			case PeerState.BITFIELD:
				nRecvBITFIELD++;
				break;
			case PeerState.REQUEST:
				nRecvREQUEST++;
				break;
			case PeerState.PIECE:
				nRecvPIECE++;
				break;
			case PeerState.PEX:
				nRecvPEX++;
				break;
			case PeerState.URI:
				nRecvURI++;
				break;
			case PeerState.CANCEL:
				nRecvCANCEL++;
				break;
			case PeerState.INVALID:
				nRecvINVALID++;
				break;
			case PeerState.KEEPALIVE:
				nRecvKEEPALIVE++;
				break;
			default:
				logger.error("error reading message type");
		}
	}
	
	/**
	 * Gives NAME=count pairs separated by semicolons in a fixed order; printMesgSend uses the same
	 * order, so the two lines can be compared field by field.
	 */
	public synchronized String printMesgRecv(){
		
		return "INVALID="+nRecvINVALID+";KEEPALIVE="+nRecvKEEPALIVE
				+";CHOKED="+nRecvCHOKED+";UNCHOKED="+nRecvUNCHOKED+";INTERESTED="+nRecvINTERESTED
				+";UNINTERESTED="+nRecvUNINTERESTED+";HAVE="
				+ nRecvHAVE+";BITFIELD="+nRecvBITFIELD+";REQUEST="+nRecvREQUEST+";PIECE="+nRecvPIECE
				+";CANCEL="+nRecvCANCEL+";PEX="+nRecvPEX+";URI="+nRecvURI;
	}
	
	public synchronized String printMesgSend(){
		return "INVALID="+nSendINVALID+";KEEPALIVE="+nSendKEEPALIVE
		+";CHOKED="+nSendCHOKED+";UNCHOKED="+nSendUNCHOKED+";INTERESTED="+nSendINTERESTED
		+";UNINTERESTED="+nSendUNINTERESTED+";HAVE="
		+ nSendHAVE+";BITFIELD="+nSendBITFIELD+";REQUEST="+nSendREQUEST+";PIECE="+nSendPIECE
		+";CANCEL="+nSendCANCEL+";PEX="+nSendPEX+";URI="+nSendURI;
	}
	
	/**
	 * Adds every message counter of ps into this instance; byte totals and averages are not
	 * merged.
	 */
	public synchronized void addMesgStats(PeerStats ps){
		nRecvINVALID += ps.nRecvINVALID;
		nRecvKEEPALIVE += ps.nRecvKEEPALIVE;
		nRecvCHOKED += ps.nRecvCHOKED;
		nRecvUNCHOKED += ps.nRecvUNCHOKED;
		nRecvINTERESTED += ps.nRecvINTERESTED;
		nRecvUNINTERESTED += ps.nRecvUNINTERESTED;
		nRecvHAVE += ps.nRecvHAVE;
		nRecvBITFIELD += ps.nRecvBITFIELD;
		nRecvREQUEST += ps.nRecvREQUEST;
		nRecvPIECE += ps.nRecvPIECE;
		nRecvCANCEL += ps.nRecvCANCEL;
		nRecvPEX += ps.nRecvPEX;
		nRecvURI += ps.nRecvURI;
		nSendINVALID += ps.nSendINVALID;
		nSendKEEPALIVE += ps.nSendKEEPALIVE;
		nSendCHOKED += ps.nSendCHOKED;
		nSendUNCHOKED += ps.nSendUNCHOKED;
		nSendINTERESTED += ps.nSendINTERESTED;
		nSendUNINTERESTED += ps.nSendUNINTERESTED;
		nSendHAVE += ps.nSendHAVE;
		nSendBITFIELD += ps.nSendBITFIELD;
		nSendREQUEST += ps.nSendREQUEST;
		nSendPIECE += ps.nSendPIECE;
		nSendCANCEL += ps.nSendCANCEL;
		nSendPEX += ps.nSendPEX;
		nSendURI += ps.nSendURI;
	}

}
