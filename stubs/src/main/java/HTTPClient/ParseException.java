// Stand-in for the HTTPClient library's ParseException: a URI or a response that cannot be read
// (not an IOException).
package HTTPClient;

/**
 * Thrown when a URI or the text of a response cannot be parsed.
 */
public class ParseException extends Exception
{
    public ParseException(String msg)
    {
        super(msg);
    }
}
