/*
 * Checked exception that UploadResponse.checkStatus throws for the server error MESSAGE_FORMAT; it
 * is unrelated to java.text.MessageFormat.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Thrown when a message is badly formed.
 */
public class MessageFormatException extends CCRException
{
  public MessageFormatException(String message)
  {
    super(message);
  }

  public MessageFormatException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
