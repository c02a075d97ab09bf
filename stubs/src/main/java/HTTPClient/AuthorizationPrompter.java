// Stand-in for the HTTPClient library's AuthorizationPrompter: the source of a user and password
// when a server or proxy asks for authorization.
package HTTPClient;

/**
 * Supplies credentials for an authorization challenge.
 */
public interface AuthorizationPrompter
{
    /**
     * @return the user (name) and password (value), or null to give none
     */
    NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy);
}
