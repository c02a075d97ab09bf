/*
 * Supplies HTTPClient with the proxy user and password read from the system configuration each
 * time it asks.
 */
package oracle.sysman.ccr.netmgr;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * Answers a proxy's request for authorization with the proxy user and password of
 * ccr.properties.
 */
public class CCRProxyAuthorization implements AuthorizationPrompter
{
    /**
     * @return the proxy user and password, or null when either is not set or the
     *         request does not come from a proxy
     */
    public NVPair getUsernamePassword(AuthorizationInfo authInfo, boolean forProxy)
    {
        Config config = UplinkSystemConfig.getInstance();
        String user = config.getProperty(UplinkSystemConfig.PROXY_USER);
        String password = config.getProperty(UplinkSystemConfig.PROXY_PASSWORD);

        // A server (non-proxy) challenge gets null, so these credentials are never offered to the
        // endpoint itself; a user without a password, or the reverse, also gives null.
        if (!forProxy || user == null || password == null)
        {
            return null;
        }
        return new NVPair(user, password);
    }
}
