// Stand-in for the former com.sun.net.ssl.TrustManagerFactory, removed from the JDK: hands on to
// javax.net.ssl.TrustManagerFactory.
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

/**
 * Makes trust managers that accept the certificates of a keystore.
 */
public final class TrustManagerFactory
{
    private final javax.net.ssl.TrustManagerFactory m_factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory)
    {
        m_factory = factory;
    }

    /**
     * @param algorithm such as "SunX509" or "PKIX"
     */
    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
    {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keystore) throws KeyStoreException
    {
        m_factory.init(keystore);
    }

    public TrustManager[] getTrustManagers()
    {
        javax.net.ssl.TrustManager[] managers = m_factory.getTrustManagers();
        TrustManager[] result = new TrustManager[managers.length];
        for (int i = 0; i < managers.length; i++)
        {
            // Each entry is this holder class. The JDK's factory gave com.sun.net.ssl
            // X509TrustManager objects, so casting an entry to one fails here.
            result[i] = new TrustManager(managers[i]);
        }
        return result;
    }
}
