/*
 * A CCRException subtype for a version with a non-numeric part; ComponentVersion passes the
 * NumberFormatException as its cause.
 */
package oracle.sysman.ccr.collector.softwareMgr;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when a component version is not a dotted numeric version.
 */
public class InvalidComponentVersionException extends CCRException
{
  public InvalidComponentVersionException(String message)
  {
    super(message);
  }

  public InvalidComponentVersionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
