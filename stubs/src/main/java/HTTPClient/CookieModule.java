// Stand-in for the HTTPClient library's CookieModule. This replacement keeps no cookies, so there
// is no policy handler to ask about them.
package HTTPClient;

/**
 * Cookie handling settings.
 */
public class CookieModule
{
    /**
     * Sets the handler asked before a cookie is accepted; nothing to do, as no cookie is kept.
     */
    public static void setCookiePolicyHandler(Object handler)
    {
    }
}
