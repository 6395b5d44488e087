/*
 * Extends java.util.Properties so every looked-up value has surrounding whitespace trimmed and can
 * be read as a boolean, number or string. All typed getters go through the one-argument
 * getProperty, which throws NullPointerException for an absent key. GTParameters catches that
 * exception to detect missing settings.
 */
package jalveRia.properties;

import java.util.Properties;

import org.apache.log4j.Logger;

/**********************************************************************************************************************
 * GTProperties is a Properties implementations that trims all the 'values' read from the configuration file and enables
 * getters for different data types.
 *********************************************************************************************************************/
public class GTProperties extends Properties {
    private static Logger logger = Logger.getLogger(GTProperties.class);

    public GTProperties() {
        super();
    }

    /**
     * Keys absent from this table are found in defaults by the inherited lookup before trimming is
     * applied.
     */
    public GTProperties(Properties defaults) {
        super(defaults);
    }

    @Override
    public String getProperty(String name) throws NullPointerException {
        // Properties.load keeps trailing spaces in a value, so "262144  " would make
        // Integer.parseInt fail. Trimming turns it into "262144". A missing key makes
        // super.getProperty return null, and trim then throws.
        return super.getProperty(name).trim();
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        // The inherited version goes through getProperty above, which throws on a missing key.
        String value = super.getProperty(name);
        return value == null ? defaultValue : value.trim();
    }

    public boolean getBoolean(String paramName) throws NullPointerException {
        // True only for "true" in any letter case after trimming; any other present value reads as
        // false.
        return new Boolean(getProperty(paramName));
    }

    public double getDouble(String paramName) throws NullPointerException, NumberFormatException {
        return Double.parseDouble(getProperty(paramName));
    }

    public float getFloat(String paramName) throws NullPointerException, NumberFormatException {
        return Float.parseFloat(getProperty(paramName));
    }

    public int getInt(String paramName) throws NullPointerException, NumberFormatException {
        return Integer.parseInt(getProperty(paramName));
    }

    public long getLong(String paramName) throws NullPointerException, NumberFormatException {
        return Long.parseLong(getProperty(paramName));
    }

    public String getString(String paramName) throws NullPointerException {
        return getProperty(paramName);
    }
}
