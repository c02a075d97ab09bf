package oracle.sysman.ccr.diagnostic.common.exception.diagstate;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when an upload state file cannot be understood.
 */
public class InvalidStateException extends CCRException
{
  public InvalidStateException(String message)
  {
    super(message);
  }

  public InvalidStateException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
