/*
 * Checked CCRException subclass with no state of its own; both constructors only pass message and
 * cause upward.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when a service request number is badly formed.
 */
public class SRFormatException extends CCRException
{
  public SRFormatException(String message)
  {
    super(message);
  }

  public SRFormatException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
