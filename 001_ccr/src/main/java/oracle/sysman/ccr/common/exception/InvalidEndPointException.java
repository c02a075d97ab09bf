/*
 * Checked CCRException subclass that adds no state; both constructors pass their arguments
 * straight to CCRException.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when the endpoint is invalid.
 */
public class InvalidEndPointException extends CCRException
{
  public InvalidEndPointException(String message)
  {
    super(message);
  }

  public InvalidEndPointException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
