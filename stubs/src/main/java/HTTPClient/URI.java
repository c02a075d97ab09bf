// Stand-in for the HTTPClient library's URI: an absolute URI, parsed by java.net.URI.
package HTTPClient;

import java.net.URISyntaxException;

/**
 * An absolute URI.
 */
public class URI
{
    private final java.net.URI m_uri;

    /**
     * @throws ParseException if the text is not an absolute URI
     */
    public URI(String uri) throws ParseException
    {
        try
        {
            m_uri = new java.net.URI(uri);
        }
        catch (URISyntaxException e)
        {
            throw new ParseException(e.getMessage());
        }
        if (m_uri.getScheme() == null)
        {
            throw new ParseException("Not an absolute URI: " + uri);
        }
    }

    /**
     * @param port -1 for the scheme's default port
     *
     * @throws ParseException if the parts do not form a URI
     */
    public URI(String scheme, String host, int port, String path) throws ParseException
    {
        try
        {
            m_uri = new java.net.URI(scheme, null, host, port, path, null, null);
        }
        catch (URISyntaxException e)
        {
            throw new ParseException(e.getMessage());
        }
    }

    public String getScheme()
    {
        return m_uri.getScheme();
    }

    public String getHost()
    {
        return m_uri.getHost();
    }

    /**
     * @return the port, or -1 when the URI names none
     */
    public int getPort()
    {
        return m_uri.getPort();
    }

    public String getPath()
    {
        return m_uri.getPath();
    }

    public String toExternalForm()
    {
        return m_uri.toString();
    }
}
