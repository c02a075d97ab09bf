/*
 * Checked exception that UploadResponse.checkStatus throws for any server error it has no specific
 * class for, a missing ERROR included.
 */
package oracle.sysman.ccr.common.exception.network;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the server reports an error.
 */
public class ServerException extends CCRException
{
  public ServerException(String message)
  {
    super(message);
  }

  public ServerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
