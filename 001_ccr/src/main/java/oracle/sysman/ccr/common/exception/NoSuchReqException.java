/*
 * Checked CCRException subclass with no state of its own; both constructors only pass message and
 * cause upward.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when no such upload request exists.
 */
public class NoSuchReqException extends CCRException
{
  public NoSuchReqException(String message)
  {
    super(message);
  }

  public NoSuchReqException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
