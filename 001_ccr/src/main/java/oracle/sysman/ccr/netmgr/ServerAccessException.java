/*
 * A NetworkException subtype for an unreachable or failing server, caught by NetworkException
 * handlers.
 */
package oracle.sysman.ccr.netmgr;

/**
 * Thrown when the server cannot be accessed.
 */
public class ServerAccessException extends NetworkException
{
  public ServerAccessException(String message)
  {
    super(message);
  }

  public ServerAccessException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
