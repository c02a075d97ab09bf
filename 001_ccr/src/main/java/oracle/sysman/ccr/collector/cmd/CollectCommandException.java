/*
 * A CommandException subtype for a failed collect command, with an optional cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when the collect command fails.
 */
public class CollectCommandException extends CommandException
{
  public CollectCommandException(String message)
  {
    super(message);
  }

  public CollectCommandException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
