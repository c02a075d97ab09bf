/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * KEY_MISMATCH, with its message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the registration key does not match.
 */
public class KeyMismatchException extends CCRException
{
  public KeyMismatchException(String message)
  {
    super(message);
  }

  public KeyMismatchException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
