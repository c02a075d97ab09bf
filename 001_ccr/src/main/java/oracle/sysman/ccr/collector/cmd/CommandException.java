/*
 * Base exception of the collector commands; as a CCRException, its message chain is printed by
 * Collector when a command fails.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when a collector command fails.
 */
public class CommandException extends CCRException
{
  public CommandException(String message)
  {
    super(message);
  }

  public CommandException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
