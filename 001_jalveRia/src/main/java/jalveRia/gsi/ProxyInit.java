/*
 * Creates a Globus proxy credential from a user certificate file and a private key file, signing a
 * new key pair with the user key. getProxy drives the flow: it loads the certificate, calls
 * loadKey to read and decrypt the key, picks the proxy type with getProxyType, and hands both to
 * the BouncyCastle factory with an impersonation proxy-info extension. Intermediate results live
 * in static fields, so each call overwrites the previous certificate, key, policy and proxy, and
 * the key size, lifetime and type settings apply to every later call.
 */
package jalveRia.gsi;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.X509ExtensionSet;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.proxy.ext.ProxyCertInfo;
import org.globus.gsi.proxy.ext.ProxyCertInfoExtension;
import org.globus.gsi.proxy.ext.ProxyPolicy;

public class ProxyInit {
    static Logger logger = Logger.getLogger(ProxyInit.class);
    private static X509Certificate certificate;
    private static PrivateKey userKey = null;
    private static int bits = 2048;
    /**
     * 12 * 3600 = 43200; setLifetime replaces this value for all proxies created afterwards.
     */
    private static int lifetime = 12 * 3600;
    private static boolean USE_GSI_3 = true;

    private static int proxyType;
    private static ProxyCertInfo proxyCertInfo = null;    
	private static ProxyPolicy policy = null;
    private static GlobusCredential proxy = null;

    /**
     * A GeneralSecurityException from loading or signing is logged and turned into a null return,
     * while an IOException is passed on to the caller.
     */
    public static GlobusCredential
        getProxy( String userCertificateFile, String userKeyFile, String keyPassphrase )
        throws IOException 
        {
        try 
            {
            logger.debug("Loading Certificate " + userCertificateFile);
            certificate = CertUtil.loadCertificate(userCertificateFile);
            String dn = certificate.getSubjectDN().getName();
            logger.debug("Loaded cert with DN " + dn);

            logger.debug("Loading User Key " + userKeyFile);
            // loadKey returns null instead of throwing when the key cannot be read or decrypted.
            userKey = loadKey(userKeyFile, keyPassphrase);
			
			// generate the proxy as an impersonator
			proxyType =  getProxyType(USE_GSI_3);        
            policy = new ProxyPolicy(ProxyPolicy.IMPERSONATION); 
			X509ExtensionSet extSet = new X509ExtensionSet();
            // The impersonation policy lets the proxy act with the user's identity; it travels as
            // a ProxyCertInfo extension.
            extSet.add(new ProxyCertInfoExtension(new ProxyCertInfo(policy))); 

			BouncyCastleCertProcessingFactory factory = BouncyCastleCertProcessingFactory.getDefault();
			proxy = factory.createCredential(new X509Certificate[] {certificate}, userKey, bits, lifetime, proxyType, extSet);
			
            String DN = proxy.getSubject();
            logger.debug("Sucessfully generated proxy with DN: " + DN);
            return proxy;
            } 
        catch (GeneralSecurityException e) 
            {
        	logger.debug("Failed to create a proxy: " + e.getMessage());
        	return null;
            }
        }

    /**
     * getProxy passes USE_GSI_3, which is true, so the proxies it creates are GSI 3 impersonation
     * proxies.
     */
    private static int getProxyType(boolean use_gsi_3) {
        if (use_gsi_3) {
            return GSIConstants.GSI_3_IMPERSONATION_PROXY; // GSI3 impersonation proxy if true
        } else {
            return GSIConstants.GSI_2_PROXY; // GSI2 proxy if false
        }
    }

    /**
	 * Load a private key from a file.
	 * 
	 * @param keyFile
	 *            the name of the file containing the key
	 * @param keyPassphrase
	 *            the pass phrase used if the key is encrypted
	 * @return the private key
	 */
    private static PrivateKey loadKey(String keyFile, String keyPassphrase) {

	    try 
            {
    		logger.debug("Loading Key: " + keyFile);
    		OpenSSLKey key = new BouncyCastleOpenSSLKey(keyFile);
    		
    		// The passphrase is only used for encrypted keys, so a null passphrase works for
    		// unencrypted ones.
    		if (key.isEncrypted()) 
                {
    		    key.decrypt(keyPassphrase);
                }
    		
    		return key.getPrivateKey();
    		
    	    } 
        catch (IOException e) 
            {
	        // A read failure is logged as fatal, but a wrong passphrase only at debug level; both
	        // end in the null return below.
	        logger.fatal("Error: Failed to load key: ", e);
        }
        catch (GeneralSecurityException e) 
            {
    		logger.debug("Error: Wrong key pass phrase ");
            }
	    
	    return null;
    }

    
    /**
     * Although this is an instance method, it writes the static field and so changes the lifetime
     * for every caller.
     */
    public void setLifetime(int lifetime) 
        {
        ProxyInit.lifetime = lifetime;
        }
}
