// Stand-in for the former JSSE provider class com.sun.net.ssl.internal.ssl.Provider, removed from
// the JDK. It stands for the JDK's own JSSE provider (same name), so adding it changes nothing;
// com.sun.net.ssl.SSLContext takes TLS from the JDK.
package com.sun.net.ssl.internal.ssl;

/**
 * The JDK's JSSE provider, by name.
 */
public final class Provider extends java.security.Provider
{
    public Provider()
    {
        // This stub registers no services. The JDK's SunJSSE provider offers TLS contexts and key
        // and trust managers.
        super("SunJSSE", "17", "Stands for the JDK's own JSSE provider");
    }
}
