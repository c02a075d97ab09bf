/*
 * Checked exception that UploadResponse.checkStatus throws for the server error INTERNAL_ERROR,
 * with the server message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when an internal error occurs.
 */
public class InternalException extends CCRException
{
  public InternalException(String message)
  {
    super(message);
  }

  public InternalException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
