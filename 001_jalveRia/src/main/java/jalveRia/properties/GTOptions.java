/*
 * Parses the client's command-line flags with Commons CLI into a string table keyed by
 * property-style names. It exits the JVM for help, for version, for malformed numbers or for a
 * missing required combination. parseArguments must run first, and the typed getters then reparse
 * the stored strings on each call. put can add or replace entries afterwards. GTParameters
 * consults this table ahead of the properties file, so any key stored here overrides the file
 * value of the same name.
 */
package jalveRia.properties;

import jalveRia.Info;

import java.util.Hashtable;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**********************************************************************************************************************
 * Class parsing command line arguments for the GridTorrent client
 *********************************************************************************************************************/
public class GTOptions {
    private static Logger logger = Logger.getLogger(GTOptions.class);
    /**
     * Holds only validated option values as raw strings, keyed by the names other code looks up,
     * such as "lfn", "rls" and "seed.time", rather than by the flag letters; Hashtable rejects
     * null keys and values.
     */
    Hashtable<String, String> parameters = new Hashtable<String, String>();

    /**
     * Requires exactly one of -f or -i, and also -r, or it prints a message and exits with status
     * 1. Numeric flags are only checked for parseability and are then stored as their original
     * text.
     */
    public void parseArguments(String[] args) {
        // These flags drive the checks after the try block. They stay false if parsing throws, so
        // a ParseException also ends in the missing filename/UID exit.
        boolean rlsDefined = false, filenameDefined = false, idDefined = false;

        /*
         The possible command line properties
         */
        try {
            Options opt = new Options();

            opt.addOption("h", "help", false, "Print help information");
            opt.addOption("v", "version", false, "Print version information");
            opt.addOption("f", "filename", true, "The filename to upload");
            opt.addOption("i", "uid", true, "The UID/hash of the file to download");
            opt.addOption("r", "rls", true, "The rls endpoint (DRLS/Globus RLS/WS-DRLS)");
            opt.addOption("t", "seedtime", true, "The seconds to seed after downloading the file");
            opt.addOption("p", "piecesize", true, "The piece size that will be used when uploading a file");
            opt.addOption("b", "blocksize", true, "The block size that will be used when transmitting a file");
            opt.addOption("e", "failurerate", true, "The failure rate that will be used when sending a file");
            opt.addOption("o", "propertiesfile", true, "The GridTorrent.properties file");
            opt.addOption("u", "uploadservers", true, "A comma separated list of servers to use for uploading the " +
                    "file <host:port,host:port>");
            opt.addOption("l", "localhost", true, "The local host IP or FQDN");

            /* parse command line arguments */
            BasicParser parser = new BasicParser();
            // An unknown flag, or a flag given without its required value, raises ParseException
            // here, before any value is stored.
            CommandLine cl = parser.parse(opt, args);

            /* verify user's choices and initialize all variables */
            if ((cl.hasOption('h')) || (cl.hasOption('h'))) {
                HelpFormatter f = new HelpFormatter();

                f.printHelp("java -jar GridTorrent.jar [ -f filename | -i id ] -r rls", opt);
                // Exits before the required-option checks, so -h works without -f, -i or -r; it is
                // also tested before -v, so -h wins when both are given.
                System.exit(0);
            }
            if ((cl.hasOption('v')) || (cl.hasOption('v'))) {
                System.out.println("GridTorrent Version Information:");
                System.out.println(Info.getInfo());
                System.exit(0);
            }
            // -f and -i write the same "lfn" key. If both are given, the -i value overwrites the
            // -f one, but the combined-use check below then exits with status 1.
            if (cl.hasOption('f')) {
                /* a filename is provided - we want to upload */
                parameters.put("lfn", cl.getOptionValue('f'));
                filenameDefined = true;
            }
            if (cl.hasOption('i')) {
                /* a uid/hash is provided - we want to download */
                parameters.put("lfn", cl.getOptionValue('i'));
                idDefined = true;
            }
            if (cl.hasOption('r')) {
                /* drls endpoint provided */
                parameters.put("rls", cl.getOptionValue('r'));
                rlsDefined = true;
            }
            if (cl.hasOption('l')) {
                /* local hostname/ip provided */
                parameters.put("ip.localhost", cl.getOptionValue('l'));
            }
            if (cl.hasOption('t')) {
                /* seeding time provided (integer in seconds) */
                try {
                    // Parsed only to validate, and the result is discarded. "30" is stored as the
                    // string "30", while "30s" or "2147483648" (beyond int range) fails and exits
                    // with status 1.
                    Integer.parseInt(cl.getOptionValue('t'));
                    parameters.put("seed.time", cl.getOptionValue('t'));
                }
                catch (NumberFormatException e) {
                    System.err.println("Error parsing the seedtime argument");
                    System.exit(1);
                }

            }
            if (cl.hasOption('p')) {
                /* piece size provided (integers in bytes) */
                try {
                    Integer.parseInt(cl.getOptionValue('p'));
                    parameters.put("piece.size", cl.getOptionValue('p'));
                }
                catch (NumberFormatException e) {
                    System.err.println("Error parsing the piecesize argument");
                    System.exit(1);
                }
            }
            if (cl.hasOption('b')) {
                /* block size provided (integers in bytes) */
                try {
                    Integer.parseInt(cl.getOptionValue('b'));
                    parameters.put("block.size", cl.getOptionValue('b'));
                }
                catch (NumberFormatException e) {
                    System.err.println("Error parsing the blocksize argument");
                    System.exit(1);
                }
            }
            if (cl.hasOption('e')) {
                /* failure rate provided (float) */
                try {
                    // Float.parseFloat accepts forms such as "0.05", "5e-2" or "NaN". No range
                    // check is made, so any parseable value, including a negative one, is stored.
                    Float.parseFloat(cl.getOptionValue('e'));
                    parameters.put("failure.rate", cl.getOptionValue('e'));
                }
                catch (NumberFormatException e) {
                    System.err.println("Error parsing the failurerate argument");
                    System.exit(1);
                }
            }
            if (cl.hasOption('o')) {
                /* properties file provided */
                parameters.put("propertiesfile", cl.getOptionValue('o'));
            }
            if (cl.hasOption('u')) {
                /* upload servers provided as host:port comma separated */
                parameters.put("uploadservers", cl.getOptionValue('u'));
            }
        }
        catch (ParseException e) {
            /* error parsing command line arguments */
            System.err.println("Error parsing command line arguments");
            // Does not exit here; control falls through to the sanity checks, which then stop the
            // process because no required flag was recorded.
            e.printStackTrace();
        }

        /* sanity checks for the validity of all properties */
        if (!filenameDefined && !idDefined) {
            System.err.println("One of filename/UID parameters are necessary");
            System.exit(1);
        }

        if (filenameDefined && idDefined) {
            System.err.println("Only one of filename/UID parameters can be defined at a time");
            System.exit(1);
        }

        if (!rlsDefined) {
            System.err.println("The URL of the RLS is necessary");
            System.exit(1);
        }
    }

    /**
     * The methods below are used for returning the values stored in this.parameters
     */
    public boolean getBoolean(String key) throws NullPointerException {
        // Boolean's string constructor gives true only for "true" in any letter case. A missing
        // key hands it null, which reads as false rather than throwing.
        return new Boolean(this.parameters.get(key));
    }

    public double getDouble(String key) throws NullPointerException, NumberFormatException {
        // A missing key passes null to the parser, which fails with NullPointerException or
        // NumberFormatException depending on the type; the same holds for the other numeric
        // getters.
        return Double.parseDouble(this.parameters.get(key));
    }

    public float getFloat(String key) throws NullPointerException, NumberFormatException {
        return Float.parseFloat(this.parameters.get(key));
    }

    public int getInt(String key) throws NullPointerException, NumberFormatException {
        return Integer.parseInt(this.parameters.get(key));
    }

    public long getLong(String key) throws NullPointerException, NumberFormatException {
        return Long.parseLong(this.parameters.get(key));
    }

    public String getString(String key) throws NullPointerException {
        return this.parameters.get(key);
    }

    /**
     * GTParameters uses this test to decide whether a key comes from here or from the properties
     * file.
     */
    public boolean contains(String key) {
        return this.parameters.containsKey(key);
    }

    /**
     * Entries added here after parseArguments take the same precedence over the properties file as
     * command-line values do.
     */
    public void put(String key, String value) {
        this.parameters.put(key, value);
    }
}
