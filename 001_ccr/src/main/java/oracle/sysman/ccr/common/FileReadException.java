/*
 * Checked exception that ConfigWriter.loadProperties throws, carrying the file path and the
 * IOException as its cause.
 */
package oracle.sysman.ccr.common;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when a file cannot be read.
 */
public class FileReadException extends CCRException
{
  public FileReadException(String message)
  {
    super(message);
  }

  public FileReadException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
