/*
 * A CommandException subtype for a failed register command, with an optional cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when the register command fails.
 */
public class RegisterCmdException extends CommandException
{
  public RegisterCmdException(String message)
  {
    super(message);
  }

  public RegisterCmdException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
