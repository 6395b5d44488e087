package sydavo.client;

import hilbert_generation.HilbertCurveGenerator2;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import kademlia.client.kademliaClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Command-line client that maps author, date and keyword to a 3-dimensional Hilbert index. The hex
 * key is passed to kademliaClient put or get.
 */
public class SydavoMetadataClient {

	public static String url;
	public static String xmlFile;
	public static String author;
	public static Date date;
	public static String keyword;
	public static boolean insertfile=false;
	public static boolean search=false;
	/**
	 * Pattern is day/month/four-digit year. SimpleDateFormat is lenient by default, so an
	 * out-of-range day rolls into the next month.
	 */
	public static DateFormat df = new SimpleDateFormat("dd/MM/yyyy"); 
	
		
		
	public static void main(String[] args) throws java.io.IOException {
		
		try {
			// parse fills the static fields below. Both kinds of parse failure exit with status 0.
			parse(args);
		} catch (ParseException e) {
			System.out.println( "Parsing failed.  Reason: " + e.getMessage() );
			e.printStackTrace();
			System.exit( 0 );
		}catch(java.text.ParseException e){
			System.out.println( "Date Parsing failed.  Reason: " + e.getMessage() );
			e.printStackTrace();
			System.exit( 0 );
		}
		
		kademliaClient kadClient = new kademliaClient(url);
		
		// With -a, author, keyword and date come from the XML file. -a and -s are exclusive, so
		// nothing set by -s is replaced.
		if (insertfile){
			//parse xml file
			StreamSource xmlSource = new StreamSource(xmlFile);
			// Create a DOMResult object to receive 
			// the transformation output.
			DOMResult domRes = new DOMResult();
			// Perform the transformation.
			try {
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.transform(xmlSource, domRes);			
				
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerFactoryConfigurationError e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}

			// Get the DOM node from the DOMResult object
			Node rootNode = domRes.getNode().getFirstChild();
			
			// Now iterate through the nodelist.
			for (int i=0;i<rootNode.getChildNodes().getLength();i++){
				
				// Only direct children of the root are examined, matched by local name. A repeated
				// element overwrites the earlier value.
				Node currNode=rootNode.getChildNodes().item(i);
				
				if ("author".equals(currNode.getLocalName())){
					
						author = new String(currNode.getTextContent());
					}
				if ("keyword".equals(currNode.getLocalName())){
					
						keyword=new String(currNode.getTextContent());
					
				}
				if ("date".equals(currNode.getLocalName())){
			
						try {
							// A date that fails to parse is only printed, which leaves date null.
							date= df.parse(currNode.getTextContent());
						} catch (DOMException e) {
							e.printStackTrace();
						} catch (java.text.ParseException e) {
							e.printStackTrace();
						}
					
				}		
			} 
			
		}
		
		
		System.out.println("author: "+author+" date: "+date.toString()+" keyword:"+keyword);
		
		// 3 dimensions of 200 bits each give a 600-bit index space.
		int nDimensions = 3;
		int nBits = 200;

		// Zero here; it is overwritten by calc_key below.
		BigInteger index = new BigInteger(new byte[1]);
		BigInteger [] coord = new BigInteger [nDimensions];

		
		//total number of bits over all dimensions
		int nDimBits=nDimensions*nBits;
		
		System.out.println(
				  "Number of Dimensions"	+ "\t" +	nDimensions		+ "\t" +
				  "NumberofBitsPerDimension" + "\t" +    nBits      +	"\t" +
				  "PossibleValuesPerDimension" + "\t" +  Math.pow(2, nBits)+ "\t" +
				  "Possible Different Combinatins" + "\t" + Math.pow(2, nDimBits)
					);
				
		HilbertCurveGenerator2 hilbsfc = new HilbertCurveGenerator2(nDimensions, nBits);

				// Bytes are read as a big-endian two's-complement integer, e.g. "ab" is 0x61 0x62
				// = 24930. An empty string throws NumberFormatException. More than 25 bytes needs
				// over 200 bits.
				coord[0]=new BigInteger(author.getBytes());
				// Milliseconds since the epoch, negative before 1970.
				coord[1]=new BigInteger(""+(new Long(date.getTime())));
				coord[2]=new BigInteger(keyword.getBytes());
				
				for(int dim=0;dim<nDimensions;dim++)
					System.out.println("Keyword Length in Bits"+"\t"+coord[dim].bitLength());

				
				// encode the coordinates into a single hilbert curve index
				index=hilbsfc.calc_key(coord);
				// The hex form of the index is the overlay key. The same author, date and keyword
				// give the same key for insert and search.
				String key=index.toString(16);
				System.out.println(key);
				
				//if there is a file then insert file into overlay
				if (insertfile){
					
					System.out.println("inserting file");
					// The value stored is the text of the file given with -a.
					kadClient.put(key,new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(xmlFile)),"UTF-8"));
					
				}
				//if search is specified then search the given metadata
				if (search){
					
					//print to stdout the result
					//TODO: the hashkey is being computed by the client. the reducers should calculate the hashkey
					System.out.println("searching metadata");
					System.out.println(new String(kadClient.get(key)));
				}
				
				return;
				
	}

	/**
	 * Sets the static fields from args. -url is required, and exactly one of -a or -s must be
	 * given.
	 */
	protected static CommandLine parse(String args[]) throws ParseException, java.text.ParseException{
		
		// create the parser
	    CommandLineParser parser = new PosixParser();
	    
	        
        Options options = new Options();
        
        // help
        Option help = new Option( "help", "print this message" );
        options.addOption( help );
        

        //TODO: we could get as an overlay url just the url for the root and all other specified automaticaly from the root
        //url
        // server url
        OptionBuilder.withArgName("url");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("server url for the metadata overlay");
        Option p2pmetadataserverurl  = OptionBuilder.create("url");
        options.addOption( p2pmetadataserverurl );

        
        // add file 
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("add the given metadata xml file in the overlay.");
        Option addxmlfile  = OptionBuilder.create("a");
        options.addOption( addxmlfile );
		        
        // search 
        OptionBuilder.withArgName("author date keyword");
        // -s takes three values in this order: author, date, keyword.
        OptionBuilder.hasArgs(3);
        OptionBuilder.withDescription( "search the overlay to find objects containing the given" +
        		" metadata values. The date must be in the" +
        		" DD/MM/YYYY format");
        Option searchMetadata  = OptionBuilder.create("s");
        options.addOption( searchMetadata );

        HelpFormatter formatter = new HelpFormatter();

		// parse the command line arguments
		CommandLine line = parser.parse( options, args );
		
		// Check for help prompt
		if( line.hasOption( "help" ) ) {
			formatter.printHelp("sydavo-metadata-client ",options,true);
			// Help exits before the checks below run.
			System.exit(0);
		}
		
		//if no arguments specified print help
		if( line.getOptions().length == 0) {
			formatter.printHelp("sydavo-metadata-client ",options,true);
			System.exit(0);
		}
		
		if (line.getOptionValue("url") != null){
			url = line.getOptionValue("url");
		} else {
			formatter.printHelp("sydavo-metadata-client ",options,true);
			throw new ParseException("please specify the server url");
		}
		//TODO: transfer file
		if((line.getOptionValue("a") != null) ^ (line.getOptionValues("s")!= null)){
			if (line.getOptionValue("a") != null) { 
				insertfile=true;
		        xmlFile = line.getOptionValue("a");	
		    }				 
		    if (line.getOptionValue("s") != null) {
		    	search=true;
		    	author=line.getOptionValues("s")[0];
		    	String dateStr=line.getOptionValues("s")[1];
		    	keyword=line.getOptionValues("s")[2];
		    	date=df.parse(dateStr);

		    }
		 
		} else {
			formatter.printHelp("sydavo-metadata-client ",options,true);
			throw new ParseException("please specify one of the -s, -a arguments");
		}


		// Parses args a second time and returns that result instead of line.
		return parser.parse( options, args );
	}
	
	
	
}
