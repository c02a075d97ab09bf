package oracle.sysman.ccr.diagnostic.common.exception.diagstate;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when an upload state file cannot be created.
 */
public class StateCreationException extends CCRException
{
  public StateCreationException(String message)
  {
    super(message);
  }

  public StateCreationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
