package sydavo;

import static org.junit.Assert.assertNotNull;

/**
 * The DHT gateway (stubs/dht) on 127.0.0.1:8082, where sydavo's services look for
 * dht-node.example:8082; started once for every test of the JVM that needs it. The JVM must map
 * dht-node.example to 127.0.0.1 with -Djdk.net.hosts.file=002_sydavo/etc/hosts.
 */
public class DhtGateway {

	private static boolean started;

	public static synchronized void start() throws Exception {
		assertNotNull("run with -Djdk.net.hosts.file=002_sydavo/etc/hosts", System.getProperty("jdk.net.hosts.file"));
		if (!started)
			dht.HttpGateway.main(new String[] { "8082" });
		started = true;
	}
}
