/*
 * Checked exception that ConfigWriter.persistProperties throws, carrying the file path and the
 * IOException as its cause.
 */
package oracle.sysman.ccr.common;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when a file cannot be written.
 */
public class FileWriteException extends CCRException
{
  public FileWriteException(String message)
  {
    super(message);
  }

  public FileWriteException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
