// Stand-in for the HTTPClient library's DefaultAuthHandler: holds the process-wide prompter that
// HTTPConnection asks when a proxy answers 407.
package HTTPClient;

/**
 * Keeps the authorization prompter.
 */
public class DefaultAuthHandler
{
    private static AuthorizationPrompter s_prompter = null;

    /**
     * The library's version returns the prompter it replaces.
     */
    public static synchronized void setAuthorizationPrompter(AuthorizationPrompter prompter)
    {
        s_prompter = prompter;
    }

    static synchronized AuthorizationPrompter getAuthorizationPrompter()
    {
        return s_prompter;
    }
}
