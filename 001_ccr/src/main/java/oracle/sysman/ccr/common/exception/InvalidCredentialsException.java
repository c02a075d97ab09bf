/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * INVALID_CREDENTIALS, carrying the server message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the credentials are refused.
 */
public class InvalidCredentialsException extends CCRException
{
  public InvalidCredentialsException(String message)
  {
    super(message);
  }

  public InvalidCredentialsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
