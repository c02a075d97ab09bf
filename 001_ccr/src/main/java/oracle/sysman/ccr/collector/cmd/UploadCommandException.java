/*
 * A CommandException subtype for a failed upload command, with an optional cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * Thrown when the upload command fails.
 */
public class UploadCommandException extends CommandException
{
  public UploadCommandException(String message)
  {
    super(message);
  }

  public UploadCommandException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
