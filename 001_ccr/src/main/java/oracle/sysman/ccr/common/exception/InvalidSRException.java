/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * INVALID_SR, with its message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the service request is unknown.
 */
public class InvalidSRException extends CCRException
{
  public InvalidSRException(String message)
  {
    super(message);
  }

  public InvalidSRException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
