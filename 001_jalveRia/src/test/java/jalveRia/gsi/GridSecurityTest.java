/*
 * Tests the proxy credential: a proxy made from the test user credential has a 2048-bit key, and a
 * server started through priraVel.ApplicationManager makes the proxy, loads an existing one, and
 * exits with 1 when it has neither. start runs the server in a separate JVM with the proxy and
 * certificate paths given as X509 system properties, so each case sets the credential files the
 * server looks for.
 */
package jalveRia.gsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import priraVel.TestServers;

/** GridSecurity.initialize as the server runs it at start: it exits 1 without credentials */
public class GridSecurityTest {

	private Process start(File dir, String proxy, String cert) throws Exception {
		List<String> options = new ArrayList<String>(TestServers.gsiOptions());
		options.add("-DX509_USER_PROXY=" + proxy);
		options.add("-DX509_USER_CERT=" + cert);
		return TestServers.startJava(dir, options, "priraVel.ApplicationManager");
	}

	@Test
	public void proxyKeyHas2048Bits() throws Exception {
		TestServers.gsiOptions();
		String gsi = TestServers.GSI.getPath();
		RSAPrivateKey key = (RSAPrivateKey) ProxyInit.getProxy(gsi + "/usercert.pem", gsi + "/userkey.pem", null).getPrivateKey();
		assertEquals(2048, key.getModulus().bitLength());
	}

	@Test
	public void proxyIsMadeFromTheUserCredentialThenLoaded() throws Exception {
		File dir = TestServers.folder("gsi-init");
		TestServers.writeSettings(dir, 48691, 6891);
		String proxy = dir + "/proxy.pem";
		Process server = start(dir, proxy, TestServers.GSI + "/usercert.pem");
		TestServers.waitForPort(48691, server);
		server.destroy();
		assertTrue(new File(proxy).length() > 0);
		// The proxy file holds a private key, so only its owner may read or write it.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(proxy).toPath())));
		server.waitFor();

		// With no user certificate, the server must start from the proxy made in the step before.
		server = start(dir, proxy, dir + "/none.pem");
		TestServers.waitForPort(48691, server);
		server.destroy();
		server.waitFor();

		server = start(dir, dir + "/none-proxy.pem", dir + "/none.pem");
		// With neither file, the server must exit within 30 seconds rather than keep running.
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, server.exitValue());
	}
}
