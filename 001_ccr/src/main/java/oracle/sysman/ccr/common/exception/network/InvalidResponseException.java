/*
 * Checked exception that UploadResponse's constructor throws when the body cannot be read or
 * parsed, has a bad RECEIVED count, or holds no status.
 */
package oracle.sysman.ccr.common.exception.network;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the server response cannot be understood.
 */
public class InvalidResponseException extends CCRException
{
  public InvalidResponseException(String message)
  {
    super(message);
  }

  public InvalidResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
