/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * CSI_MISMATCH, carrying the server message.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the support identifier does not match the service request.
 */
public class CSIMismatchException extends CCRException
{
  public CSIMismatchException(String message)
  {
    super(message);
  }

  public CSIMismatchException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
