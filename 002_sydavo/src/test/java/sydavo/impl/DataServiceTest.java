/*
 * Checks that DataService storage is not tied to one resource. Text saved through one DataClient
 * is read through fresh clients, and a second save under the same key replaces the first.
 */
package sydavo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import sydavo.DhtGateway;
import sydavo.client.DataClient;

/** DataService through DataClient, with its storage in the DHT gateway. */
public class DataServiceTest {

	static final String URI = "https://127.0.0.1:8443/wsrf/services/DataService";

	@BeforeClass
	public static void gateway() throws Exception {
		DhtGateway.start();
	}

	@Test
	public void dataSavedThroughOneResourceIsReadThroughAnother() throws Exception {
		DataClient client = new DataClient(URI, false);
		// An unknown key comes back as the string "None", not as null or an error.
		assertEquals("None", client.getData("data-test-unknown"));
		assertTrue(client.saveData("<xml>first</xml>", "data-test-key"));
		assertEquals("<xml>first</xml>", client.getData("data-test-key"));
		assertEquals("<xml>first</xml>", new DataClient(URI, false).getData("data-test-key"));
		assertTrue(client.saveData("<xml>second</xml>", "data-test-key"));
		assertEquals("<xml>second</xml>", new DataClient(URI, false).getData("data-test-key"));
	}
}
