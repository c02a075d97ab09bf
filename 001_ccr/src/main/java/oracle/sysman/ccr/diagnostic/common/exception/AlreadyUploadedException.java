/*
 * Passes a message, or a message and its underlying cause, straight to CCRException; the class
 * adds no fields or behaviour.
 */
package oracle.sysman.ccr.diagnostic.common.exception;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the package was already uploaded.
 */
public class AlreadyUploadedException extends CCRException
{
  public AlreadyUploadedException(String message)
  {
    super(message);
  }

  public AlreadyUploadedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
