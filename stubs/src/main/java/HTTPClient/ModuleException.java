// Stand-in for the HTTPClient library's ModuleException: a request could not be handled (not an
// IOException).
package HTTPClient;

/**
 * Thrown when a request or response cannot be handled.
 */
public class ModuleException extends Exception
{
    public ModuleException(String msg)
    {
        super(msg);
    }
}
