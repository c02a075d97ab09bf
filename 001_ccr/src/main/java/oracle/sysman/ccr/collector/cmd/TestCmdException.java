/*
 * A CommandException subtype for a failed test command, with an optional cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when the test command fails.
 */
public class TestCmdException extends CommandException
{
  public TestCmdException(String message)
  {
    super(message);
  }

  public TestCmdException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
