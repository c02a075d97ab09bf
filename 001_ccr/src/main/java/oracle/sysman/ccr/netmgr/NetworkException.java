/*
 * Base type of the network manager's failures, carrying a message and optionally its cause.
 */
package oracle.sysman.ccr.netmgr;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when communication with the server fails.
 */
public class NetworkException extends CCRException
{
  public NetworkException(String message)
  {
    super(message);
  }

  public NetworkException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
