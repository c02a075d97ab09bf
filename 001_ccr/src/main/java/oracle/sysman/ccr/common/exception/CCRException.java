/*
 * Extends Exception, so every subclass is checked; each constructor hands its arguments unchanged
 * to Exception's matching constructor.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Base of the collector's exceptions. The cause is kept, so a chain prints whole.
 */
public class CCRException extends Exception
{
  public CCRException(String message)
  {
    super(message);
  }

  public CCRException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public CCRException(Throwable cause)
  {
    super(cause);
  }
}
