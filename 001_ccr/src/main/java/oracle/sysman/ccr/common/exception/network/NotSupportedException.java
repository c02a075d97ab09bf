/*
 * Checked exception that UploadResponse.checkStatus throws when the server's ERROR attribute is
 * NOT_SUPPORTED, carrying the server message.
 */
package oracle.sysman.ccr.common.exception.network;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the server does not support the request.
 */
public class NotSupportedException extends CCRException
{
  public NotSupportedException(String message)
  {
    super(message);
  }

  public NotSupportedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
