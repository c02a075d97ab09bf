/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * INVALID_REQUEST, with its message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the server finds the request invalid.
 */
public class InvalidRequestException extends CCRException
{
  public InvalidRequestException(String message)
  {
    super(message);
  }

  public InvalidRequestException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
