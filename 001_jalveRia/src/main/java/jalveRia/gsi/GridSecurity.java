package jalveRia.gsi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.TrustedCertificates;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.util.Util;
import org.ietf.jgss.GSSCredential;

/**
 * This is the class that deals with loading the proxy certificates into the applications, and loading
 * the CA certificates from the local machine.
 *
 * It also performs operations on GSS credentials.
 */
public class GridSecurity  {
        /**
         * Shared static state: every initialize path sets both credentials, and sets bInitialized
         * only after serverCred has been built.
         */
        private static GSSCredential serverCred = null;
        private static GlobusCredential serverGlobusCred = null;
        private static boolean bInitialized = false;
        private static Logger logger = Logger.getLogger(GridSecurity.class);

        /**
         * These three are filesystem paths used by initializeCustomProxy, unlike the classpath
         * resource names below.
         */
        private static String directoryCA =
                "/etc/grid-security/certificates/";
        private static String hostCert =
                "/etc/grid-security/hostcert.pem";
        private static String hostKey =
                "/etc/grid-security/hostkey.pem";

        private static String defaultHostCert = "/etc/grid-security/hostcert.pem";
        private static String defaultHostKey = "/etc/grid-security/hostkey.pem";
        private static String defaultHostCertKey = "/etc/grid-security/hostcertkey.pem";

        private static String defaultCA = "/etc/grid-security/certificates/528bbcf4.0";

        /**
         * Try to load the default proxy, and create one from the user certificate and key if that fails
         * @return true if loaded
         */
        private static boolean initializeDefaultProxy() {
                // Set when no default credential can be loaded; a proxy is then created from the
                // user certificate and key.
                boolean reloadCredentials = false;

                // loading globus credentials from proxy file
                if ( bInitialized ) {
                        return true;
                }

                // try to Load the default credentials
                try {
                        serverGlobusCred = GlobusCredential.getDefaultCredential();
                } catch (Exception e) {
                	        logger.error("Could not load host credentials " + e);
                	        reloadCredentials = true;
                }

                // if there are no default credentials, then let's make one
                if (reloadCredentials) {
                    try {
                        String usercert  = CoGProperties.getDefault().getUserCertFile();
                        String userkey  = CoGProperties.getDefault().getUserKeyFile();
                        String proxy =CoGProperties.getDefault().getProxyFile();
                        // The proxy file is opened, and so created or truncated, before the proxy
                        // is generated, so an unwritable location ends in FileNotFoundException
                        // and a false return.
                        FileOutputStream proxyfile = new FileOutputStream(new File(proxy));
                        // The proxy holds an unencrypted private key, so only its owner may read it.
                        Util.setOwnerAccessOnly(proxy);
                	
                        serverGlobusCred = ProxyInit.getProxy(usercert, userkey, null);
                        serverGlobusCred.save(proxyfile);
                        proxyfile.close();
                    } catch (FileNotFoundException e) {
                		logger.error("Proxy file not found " + e);
                		return false;
                    } catch (Exception e) {	
                        logger.error("Error accessing proxy file " + e);
                        return false;
                    }
                }
                
                //
                // Convert Globus credentials into GSI credentials, which are
                // needed to start the mutual authentication for delegation
                //
				try {
					logger.info("Load host x509 certificate with DN: " +
							serverGlobusCred.getSubject());
				    // INITIATE_AND_ACCEPT lets the same credential act on either side of the
				    // mutual authentication.
				    serverCred = new GlobusGSSCredentialImpl(new X509Credential(serverGlobusCred.getPrivateKey(), serverGlobusCred.getCertificateChain()),
					   GSSCredential.INITIATE_AND_ACCEPT);
				} catch (Exception e) {
					logger.error("Error loading the x509 proxy certificate " + e);
					return false;
				}
				// Every failure above returns before this line, leaving bInitialized false so a
				// later initialize call tries again.
				bInitialized = true;
				return true;
		}

        /**
         * This is the initialization method for the security
         * @return initialized state
         */
		public static boolean initialize() {

			// Once set, the cached credentials are returned without any new load or validity
			// check.
			if ( bInitialized ) {
				return true;
			}

			return initializeDefaultProxy();
		}


		/**
		 * Gets the gridcredential
		 * @return credential
		 */
		public static GSSCredential getCredential() {
			// Null until an initialize path has succeeded.
			return serverCred;
		}

		/**
		 * Gets the Globuscredential
		 * @return credential
		 */
		public static GlobusCredential getGlobusCredential() {
			return serverGlobusCred;
		}
        /**
         * Load a custom credential, using the standard settings
         * @return initilization state
         */
		private static boolean initializeCustomProxy() {
				if ( bInitialized ) {
						return true;
				}

				// All CA certificates in directoryCA are loaded here only to be logged; they are
				// not installed as the default trusted set.
				X509Certificate[] certArray =
						TrustedCertificates.loadCertificates(directoryCA);

				logger.info("=================================");
				logger.info("List of Trusted CA Certificates");

				for ( int i = 0; i < certArray.length; i++ ) {
					logger.info("Certificate [" + i + "] DN:" +
							certArray[i].getSubjectDN());
				}

				logger.info("=================================");

				//
				// Instantiate the host credentials that will be used to perform
				// mutual authentication
				//
				try {
					// An already loaded credential is kept and only checked; if verify throws, the
					// catch below returns false without replacing it.
					if (serverGlobusCred != null ) {
						serverGlobusCred.verify(); // check validity of existing proxy cert
					}
					else {
						serverGlobusCred = new GlobusCredential(hostCert, hostKey);
					}

					logger.info("Load host x509 certificate with DN: " +
							serverGlobusCred.getSubject());


					serverCred = new GlobusGSSCredentialImpl(new X509Credential(serverGlobusCred.getPrivateKey(), serverGlobusCred.getCertificateChain()),
							GSSCredential.INITIATE_AND_ACCEPT);

				} catch (Exception gce) {
					logger.error("Could not load host credentials " + gce.getMessage());
					// serverGlobusCred keeps whatever it held or was assigned before the failure;
					// only the flag is reset.
					bInitialized = false;
					return false;
				}

				bInitialized = true;
				return true;
		}


		/*
		 * Here we load the CA and host credentials as classpath resources
		 */
		private static boolean initializeDefaults() {

				if (bInitialized) {
						return true;
				}

				try {

						// A single CA certificate becomes the process-wide default trusted set,
						// replacing any earlier default in this JVM.
						X509Certificate[] myCAs = new X509Certificate[1];
						// The leading slash makes this an absolute classpath resource name, not a
						// filesystem path.
						myCAs[0] =
							CertUtil.loadCertificate(
								GridSecurity.class.getResourceAsStream(defaultCA));
						TrustedCertificates trusted = new TrustedCertificates(myCAs);
						TrustedCertificates.setDefaultTrustedCertificates(trusted);

						logger.info("Load CA x509 certificate with DN: "
								+ myCAs[0].getSubjectDN());

						if (serverGlobusCred != null ) {
								serverGlobusCred.verify(); // check validity of existing proxy cert
						} else {
								// The certificate and key come from one combined resource.
								serverGlobusCred = new GlobusCredential(GridSecurity.class.getResourceAsStream(defaultHostCertKey));
						}
						logger.info("Load host x509 certificate with DN: " +
							serverGlobusCred.getSubject());

						serverCred = new GlobusGSSCredentialImpl(new X509Credential(serverGlobusCred.getPrivateKey(), serverGlobusCred.getCertificateChain()),
							GSSCredential.INITIATE_AND_ACCEPT);

				} catch (Exception gce) {
						logger.error("Error initializing GSI " + gce.getMessage());
						bInitialized = false;
						return false;
				}

				bInitialized = true;
				return true;
		}

		/**
		 * Returns the path of the host key
		 * @return hostkey path
		 */
        public static String getHostKey() { return hostKey; }

        /**
         * Returns the path of the host certificate
         * @return hostcert path
         */
        public static String getHostCert() { return hostCert; }
}
