// Stand-in for the HTTPClient library's http URL handler: gives URLs that HTTPConnection takes;
// opening one directly is handed on to the JDK.
package HTTPClient.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler for http URLs.
 */
public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection(URL url) throws IOException
    {
        // The library returns its own HttpURLConnection instead.
        return new URL(url.toExternalForm()).openConnection();
    }
}
