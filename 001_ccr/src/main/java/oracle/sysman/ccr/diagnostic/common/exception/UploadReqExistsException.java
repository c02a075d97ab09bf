package oracle.sysman.ccr.diagnostic.common.exception;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when an unfinished upload of the package exists.
 */
public class UploadReqExistsException extends CCRException
{
  public UploadReqExistsException(String message)
  {
    super(message);
  }

  public UploadReqExistsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
