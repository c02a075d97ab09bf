package oracle.sysman.ccr.diagnostic.common.exception;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the package is being uploaded twice.
 */
public class DuplicateUploadException extends CCRException
{
  public DuplicateUploadException(String message)
  {
    super(message);
  }

  public DuplicateUploadException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
