/*
 * Resolves configuration values by layering command-line options over a properties file, both held
 * in static state shared across the process. parse must be called before any getter. It stores the
 * options, then tries the file named by -o, then a relative default path, and finally a classpath
 * resource. Each typed getter returns the option value when the key was set on the command line
 * and otherwise the file value, turning lookup or conversion failures into a logged sentinel
 * instead of an exception.
 */
package jalveRia.properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**********************************************************************************************************************
 * This class holds the parameters of the application
 *********************************************************************************************************************/
public class GTParameters {
    /**
     * The leading slash makes Class.getResourceAsStream search from the classpath root rather than
     * relative to this class's package.
     */
    public static final String RESOURCE_PROPERTY_FILE = "/etc/GridTorrent.properties";
    /**
     * Relative path, so FileInputStream resolves it against the process's working directory.
     */
    public static final String DEFAULT_PROPERTY_FILE = "etc/GridTorrent.properties";
    private static Logger logger = Logger.getLogger(GTParameters.class);
    private static GTProperties gtProps;
    private static GTOptions gtOpts;

    /**
     * Each fallback runs only when the previous load returned false. loadDefaults logs nothing on
     * failure; its exceptions propagate to the caller.
     */
    public static void parse(GTOptions opts) throws FileNotFoundException, IOException {
        /* the gridtorrent property file loaded or not? */
        gtOpts = opts;
        boolean result = false;

        /* load property file specified in command line arguments */
        if (gtOpts != null && gtOpts.getString("propertiesfile") != null) {
            result = loadParameters(gtOpts.getString("propertiesfile"));
        }

        /* load default property file */
        if (!result) {
            result = loadParameters(DEFAULT_PROPERTY_FILE);
        }

        /* load properties from gridtorrent package */
        if (!result) {
            loadDefaults();
        }
    }

    private static boolean loadParameters(String filename) {
        // A new table for each attempt means the next source starts empty rather than merging with
        // what a failed read left behind.
        gtProps = new GTProperties();
        try (FileInputStream in = new FileInputStream(filename)) {
            gtProps.load(in);
        }
        catch (FileNotFoundException e) {
            logger.error("Error loading properties from " + filename + ", trying defaults");
            return false;
        }
        catch (IOException e) {
            logger.error("Error loading properties from " + filename + ", trying defaults");
            return false;
        }
        logger.debug("Properties file " + filename + " loaded");
        return true;
    }

    private static void loadDefaults() throws FileNotFoundException, IOException {
        gtProps = new GTProperties();
        try (InputStream in = GTParameters.class.getResourceAsStream(RESOURCE_PROPERTY_FILE)) {
            gtProps.load(in);
        }
        logger.debug("Default properties loaded");
    }

    public static String getString(String key) {
        try {
            // A key absent from both sources makes GTProperties throw NullPointerException from
            // its trim, which is caught here to log and return null. The same happens when parse
            // was never called and gtProps is still null.
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getString(key);
            else
                return gtProps.getString(key);
        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return null;
        }
    }

    /**
     * A missing key yields false, so callers see the same result for an absent setting and an
     * explicit "false".
     */
    public static boolean getBoolean(String key) {
        try {
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getBoolean(key);
            else
                return gtProps.getBoolean(key);

        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return false;
        }
    }

    /**
     * Returns -1 on a missing or unparseable value: with "seed.time=abc" in the file and no -t
     * flag, a conversion error is logged and -1 comes back. Callers therefore see -1 both for a
     * stored -1 and for a failure.
     */
    public static int getInt(String key) {
        try {
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getInt(key);
            else
                return gtProps.getInt(key);
        }
        catch (NumberFormatException e) {
            logger.error("Error covenverting " + key + " to integer");
            return -1;
        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return -1;
        }
    }

    /**
     * Uses the same -1 sentinel as getInt, here as a double (-1.0).
     */
    public static double getDouble(String key) {
        try {
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getDouble(key);
            else
                return gtProps.getDouble(key);
        }
        catch (NumberFormatException e) {
            logger.error("Error covenverting " + key + " to integer");
            return -1;
        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return -1;
        }
    }

    /**
     * Same sentinel rule as getInt, returned as -1.0f.
     */
    public static float getFloat(String key) {
        try {
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getFloat(key);
            else
                return gtProps.getFloat(key);
        }
        catch (NumberFormatException e) {
            logger.error("Error covenverting " + key + " to integer");
            return -1;
        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return -1;
        }
    }

    /**
     * Same sentinel rule as getInt, returned as -1L.
     */
    public static long getLong(String key) {
        try {
            if (gtOpts != null && gtOpts.contains(key))
                return gtOpts.getLong(key);
            else
                return gtProps.getLong(key);
        }
        catch (NumberFormatException e) {
            logger.error("Error covenverting " + key + " to integer");
            return -1;
        }
        catch (NullPointerException e) {
            logger.error("Cannot find " + key);
            return -1;
        }
    }
}
