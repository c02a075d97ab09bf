// Stand-in for the HTTPClient library's AuthorizationInfo: the challenge an AuthorizationPrompter
// is asked about.
package HTTPClient;

/**
 * Where authorization was asked for, with its scheme and realm.
 */
public class AuthorizationInfo
{
    /**
     * This stub lacks the library's getters, such as getRealm.
     */
    private final String m_host;
    private final int m_port;
    private final String m_scheme;
    private final String m_realm;

    AuthorizationInfo(String host, int port, String scheme, String realm)
    {
        m_host = host;
        m_port = port;
        m_scheme = scheme;
        m_realm = realm;
    }

    public String toString()
    {
        return m_scheme + " realm \"" + m_realm + "\" at " + m_host + ":" + m_port;
    }
}
