/*
 * A CommandException subtype for failed target discovery, built with a message and an optional
 * cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when target discovery fails.
 */
public class DiscoveryCommandException extends CommandException
{
  public DiscoveryCommandException(String message)
  {
    super(message);
  }

  public DiscoveryCommandException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
