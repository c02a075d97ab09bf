// Stand-in for the HTTPClient library's ProtocolNotSuppException: a URL scheme other than http
// or https.
package HTTPClient;

import java.io.IOException;

/**
 * Thrown when a connection is asked for a protocol other than http or https.
 */
public class ProtocolNotSuppException extends IOException
{
    public ProtocolNotSuppException(String msg)
    {
        super(msg);
    }
}
