package jalveRia;

/**
 * Version information printed by the -v option of the command line tools
 */
public class Info {

	public static final String VERSION = "1.0";

	public static String getInfo() {
		return "jalveRia " + VERSION + " (Java " + System.getProperty("java.version") + ")";
	}
}
