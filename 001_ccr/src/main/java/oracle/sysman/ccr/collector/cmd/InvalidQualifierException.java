/*
 * A CommandException subtype for a missing or invalid command qualifier, with an optional cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when a command qualifier is invalid.
 */
public class InvalidQualifierException extends CommandException
{
  public InvalidQualifierException(String message)
  {
    super(message);
  }

  public InvalidQualifierException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
