// Stand-in for the former com.sun.net.ssl.SSLContext, removed from the JDK: hands on to
// javax.net.ssl.SSLContext.
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS context giving socket factories.
 */
public final class SSLContext
{
    private final javax.net.ssl.SSLContext m_context;

    private SSLContext(javax.net.ssl.SSLContext context)
    {
        m_context = context;
    }

    /**
     * @param protocol such as "SSL" or "TLS"
     * @param provider the JSSE provider; the JDK's own one gives the context
     */
    public static SSLContext getInstance(String protocol, java.security.Provider provider) throws NoSuchAlgorithmException
    {
        // The provider is ignored here, whereas com.sun.net.ssl.SSLContext takes the context from
        // the given provider.
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * @param keyManagers null for no client certificate
     */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
        throws KeyManagementException
    {
        javax.net.ssl.TrustManager[] managers = null;
        if (trustManagers != null)
        {
            managers = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++)
            {
                managers[i] = trustManagers[i].m_trustManager;
            }
        }
        m_context.init(keyManagers, managers, random);
    }

    public SSLSocketFactory getSocketFactory()
    {
        return m_context.getSocketFactory();
    }
}
