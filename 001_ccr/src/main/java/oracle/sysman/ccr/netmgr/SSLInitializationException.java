/*
 * A NetworkException subtype for SSL setup failures, so NetworkException handlers catch it too.
 */
package oracle.sysman.ccr.netmgr;

/**
 * Thrown when the SSL context cannot be initialized.
 */
public class SSLInitializationException extends NetworkException
{
  public SSLInitializationException(String message)
  {
    super(message);
  }

  public SSLInitializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
