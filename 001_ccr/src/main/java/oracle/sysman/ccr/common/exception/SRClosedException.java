/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * SR_CLOSED, with its message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the service request is closed.
 */
public class SRClosedException extends CCRException
{
  public SRClosedException(String message)
  {
    super(message);
  }

  public SRClosedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
