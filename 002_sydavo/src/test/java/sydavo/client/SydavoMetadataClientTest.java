/*
 * Runs SydavoMetadataClient in separate JVMs against the DHT gateway: a file added with -a is then
 * searched with -s by author, date and keyword. Each run's output is taken from the log the client
 * leaves in the shared test folder.
 */
package sydavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import priraVel.TestServers;
import sydavo.DhtGateway;

/** SydavoMetadataClient run as a user runs it, against the DHT gateway on 127.0.0.1:8082. */
public class SydavoMetadataClientTest {

	static File dir;

	@BeforeClass
	public static void gateway() throws Exception {
		DhtGateway.start();
		dir = TestServers.folder("sydavo-metadata-client");
	}

	/** Runs the client to its end in its own JVM and gives its output */
	static String run(String... args) throws Exception {
		Process p = TestServers.startJava(dir, Collections.<String>emptyList(), "sydavo.client.SydavoMetadataClient", args);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Every run must end within 60 seconds with exit code 0, including the failed date parse
		// and -help.
		assertEquals(0, p.exitValue());
		return new String(TestServers.read(new File(dir, "SydavoMetadataClient.log")));
	}

	@Test
	public void aDocumentAddedWithDashAIsFoundWithDashS() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <author>Ivy</author>\n"
				+ "  <keyword>harbour</keyword>\n  <date>09/10/2011</date>\n</metadata>\n";
		File file = new File(dir, "ivy.xml");
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		run("-url", "http://127.0.0.1:8082", "-a", file.getPath());
		// The search output must contain the added file's text exactly, with its declaration and
		// line breaks.
		assertTrue(run("-url", "http://127.0.0.1:8082", "-s", "Ivy", "09/10/2011", "harbour").contains(xml));
		// another keyword is another key: nothing there
		assertTrue(run("-url", "http://127.0.0.1:8082", "-s", "Ivy", "09/10/2011", "harbor").endsWith("None\n"));
		// A date written as 2011-10-09 instead of 09/10/2011 is logged as "Date Parsing failed",
		// with the exit code still 0.
		assertTrue(run("-url", "http://127.0.0.1:8082", "-s", "Ivy", "2011-10-09", "harbour").contains("Date Parsing failed"));
		assertTrue(run("-help").contains("usage: sydavo-metadata-client"));
	}
}
