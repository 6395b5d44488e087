/*
 * Runs MetaDataService in this process and SydavoMetadataClient in a child JVM against the same
 * DHT gateway, so a document stored by either path must be found by the other. Saves go through
 * one shared port, and every lookup builds a fresh client and port, so a hit shows the document is
 * not tied to the resource it was saved through.
 */
package sydavo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import priraVel.TestServers;
import sydavo.DhtGateway;
import sydavo.client.MetaDataClient;
import sydavo.metaDataService.stubs.MetaDataPortType;
import sydavo.metaDataService.stubs.SaveMetaData;
import sydavo.metaDataService.stubs.Search;

/**
 * MetaDataService through MetaDataClient and MetaDataPortType: saveMetaData validates against
 * 002_sydavo/etc/sydavo_MetaData/media_metaData.xsd and stores under the Hilbert key of author,
 * date and keyword; search finds it by that key, as does SydavoMetadataClient.
 */
public class MetaDataServiceTest {

	static final String URI = "https://127.0.0.1:8443/wsrf/services/MetaDataService";
	static MetaDataPortType port;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		DhtGateway.start();
		// Set before the port is made, matching the -DGLOBUS_LOCATION that MetaDataCall runs with.
		// The relative path means these tests must start from the folder holding 002_sydavo.
		System.setProperty("GLOBUS_LOCATION", new File("002_sydavo").getAbsolutePath());
		port = new MetaDataClient(URI, false).getPort(URI, false);
		dir = TestServers.folder("sydavo-metadata-service");
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Writes the fields in the order author, keyword, date with no escaping, so values must not
	 * hold markup characters. The assertions on client output rely on this exact text.
	 */
	static String xml(String author, String date, String keyword) {
		return "<metadata><author>" + author + "</author><keyword>" + keyword + "</keyword><date>" + date
				+ "</date></metadata>";
	}

	static void save(String author, String date, String keyword) throws Exception {
		port.saveMetaData(new SaveMetaData(parse(xml(author, date, keyword))));
	}

	/** author, date and keyword of the document search finds for them, through a new resource */
	static String found(String author, String date, String keyword) throws Exception {
		Document d = new MetaDataClient(URI, false).getPort(URI, false)
				.search(new Search(parse(xml(author, date, keyword)))).getSearchReturn();
		// For example, found("Dora", "03/04/2005", "lake") gives "Dora 03/04/2005 lake" when the
		// matching document comes back.
		return text(d, "author") + " " + text(d, "date") + " " + text(d, "keyword");
	}

	static String text(Document d, String name) {
		// If the returned document lacks the element, item(0) is null and this throws
		// NullPointerException.
		return d.getElementsByTagName(name).item(0).getTextContent();
	}

	/** Runs SydavoMetadataClient to its end in its own JVM and gives its output */
	static String client(String... args) throws Exception {
		Process p = TestServers.startJava(dir, Collections.<String>emptyList(), "sydavo.client.SydavoMetadataClient", args);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Only completion within 60 seconds is checked, not the exit value.
		return new String(TestServers.read(new File(dir, "SydavoMetadataClient.log")));
	}

	@Test
	public void searchFindsWhatSaveMetaDataOrTheCommandLineClientStored() throws Exception {
		save("Dora", "03/04/2005", "lake");
		assertEquals("Dora 03/04/2005 lake", found("Dora", "03/04/2005", "lake"));
		// The command-line client reads the gateway directly, so finding the document there shows
		// the service and the client derive the same key.
		String out = client("-url", "http://127.0.0.1:8082", "-s", "Dora", "03/04/2005", "lake");
		assertTrue(out, out.contains(xml("Dora", "03/04/2005", "lake")));

		File file = new File(dir, "ed.xml");
		Files.write(file.toPath(), xml("Ed", "05/06/2007", "hill").getBytes("UTF-8"));
		client("-url", "http://127.0.0.1:8082", "-a", file.getPath());
		assertEquals("Ed 05/06/2007 hill", found("Ed", "05/06/2007", "hill"));
	}

	@Test
	public void metadataWithoutADateIsRefused() throws Exception {
		try {
			port.saveMetaData(new SaveMetaData(parse("<metadata><author>Fay</author><keyword>x</keyword></metadata>")));
			fail("accepted");
		} catch (RemoteException e) {
			// Without a date the document fails schema validation, which reaches the caller as a
			// RemoteException caused by a SAXException.
			assertTrue(e.toString(), e.getCause() instanceof SAXException);
		}
	}

	@Test
	public void authorDateAndKeywordEachChangeTheKey() throws Exception {
		// Each later save differs from the first in exactly one field, so four distinct finds show
		// no two keys coincide.
		save("Hal", "13/01/2015", "rock");
		save("Hap", "13/01/2015", "rock");
		save("Hal", "14/01/2015", "rock");
		save("Hal", "13/01/2015", "rocks");
		assertEquals("Hal 13/01/2015 rock", found("Hal", "13/01/2015", "rock"));
		assertEquals("Hap 13/01/2015 rock", found("Hap", "13/01/2015", "rock"));
		assertEquals("Hal 14/01/2015 rock", found("Hal", "14/01/2015", "rock"));
		assertEquals("Hal 13/01/2015 rocks", found("Hal", "13/01/2015", "rocks"));
	}
}
