/*
 * A NetworkException subtype for an expired server session, caught by any NetworkException
 * handler.
 */
package oracle.sysman.ccr.netmgr;

/**
 * Thrown when the server session has timed out.
 */
public class SessionTimeoutLimitException extends NetworkException
{
  public SessionTimeoutLimitException(String message)
  {
    super(message);
  }

  public SessionTimeoutLimitException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
