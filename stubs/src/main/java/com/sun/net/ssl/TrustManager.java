// Stand-in for the former com.sun.net.ssl.TrustManager, removed from the JDK: holds a
// javax.net.ssl trust manager.
package com.sun.net.ssl;

/**
 * A trust manager made by TrustManagerFactory.
 */
public final class TrustManager
{
    /**
     * The JDK's com.sun.net.ssl.TrustManager was an interface; here it is a final class that only
     * holds one javax.net.ssl manager.
     */
    final javax.net.ssl.TrustManager m_trustManager;

    TrustManager(javax.net.ssl.TrustManager trustManager)
    {
        m_trustManager = trustManager;
    }
}
