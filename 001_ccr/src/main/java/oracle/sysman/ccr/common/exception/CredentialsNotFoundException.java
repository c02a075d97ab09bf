/*
 * Checked CCRException subclass with message and message-plus-cause constructors; it adds no state
 * or behavior of its own.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when no credentials are found.
 */
public class CredentialsNotFoundException extends CCRException
{
  public CredentialsNotFoundException(String message)
  {
    super(message);
  }

  public CredentialsNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
