/*
 * A CommandException subtype for a target type with no definition, carrying a message and
 * optionally a cause.
 */
package oracle.sysman.ccr.collector.targets;

import oracle.sysman.ccr.collector.cmd.CommandException;

/**
 * Thrown when a target type is not defined.
 */
public class TargetTypeUndefinedException extends CommandException
{
  public TargetTypeUndefinedException(String message)
  {
    super(message);
  }

  public TargetTypeUndefinedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
