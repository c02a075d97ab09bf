package oracle.sysman.ccr.diagnostic.common.exception.diagstate;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when an upload state file cannot be accessed.
 */
public class StateAccessException extends CCRException
{
  public StateAccessException(String message)
  {
    super(message);
  }

  public StateAccessException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
