/*
 * Parses a server reply once, in the constructor, into status, session ID, byte count and error
 * fields. The caller can then read the ID and count, and turn a failure status into a typed
 * exception. A SAX handler copies the attributes of the response element into the fields, and
 * every read or parse problem becomes InvalidResponseException, so a built object always has a
 * status. checkStatus is the only place that judges that status, so the getters may return values
 * from a failed reply unless it is called first.
 */
package oracle.sysman.ccr.diagnostic.uploader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.exception.CSIMismatchException;
import oracle.sysman.ccr.common.exception.InternalException;
import oracle.sysman.ccr.common.exception.InvalidCredentialsException;
import oracle.sysman.ccr.common.exception.InvalidRequestException;
import oracle.sysman.ccr.common.exception.InvalidSRException;
import oracle.sysman.ccr.common.exception.KeyMismatchException;
import oracle.sysman.ccr.common.exception.MessageFormatException;
import oracle.sysman.ccr.common.exception.SRClosedException;
import oracle.sysman.ccr.common.exception.network.InvalidResponseException;
import oracle.sysman.ccr.common.exception.network.NotSupportedException;
import oracle.sysman.ccr.common.exception.network.ServerException;
import oracle.sysman.ccr.diagnostic.common.exception.DuplicateUploadException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The diagnostic upload server's answer to a request:
 * <DIAG_UPLOAD_RESPONSE STATUS="SUCCESS|FAILURE" SESSION_ID=".." RECEIVED=".."
 * ERROR=".." MESSAGE=".."/>
 */
public class UploadResponse
{
  /** The status of a request the server accepted */
  public static final String SUCCESS = "SUCCESS";
  /** The response status */
  private String m_status = null;
  /** The upload session ID */
  private String m_sessionID = null;
  /** The package bytes the server holds */
  private long m_bytesReceived = -1;
  /** The name of the server error */
  private String m_error = null;
  /** The server's error message */
  private String m_message = null;

  /**
   * Constructor to parse a response.
   *
   * @param rawResponse  The response body.
   *
   * @exception InvalidResponseException Thrown when the response cannot be parsed.
   */
  public UploadResponse(byte[] rawResponse) throws InvalidResponseException
  {
    try
    {
      // Names a specific SAX parser class; when that class cannot be loaded, createXMLReader
      // throws SAXException, which ends as InvalidResponseException just like a parse error.
      XMLReader parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
      parser.setContentHandler(new DefaultHandler()
      {
        public void startElement(String uri, String localName, String qName, Attributes atts)
        {
          // Matched by local name and other elements are ignored; if this element appears twice,
          // the later attributes overwrite the earlier ones, and absent attributes leave fields
          // null.
          if ("DIAG_UPLOAD_RESPONSE".equals(localName))
          {
            m_status = atts.getValue("STATUS");
            m_sessionID = atts.getValue("SESSION_ID");
            m_error = atts.getValue("ERROR");
            m_message = atts.getValue("MESSAGE");
            String received = atts.getValue("RECEIVED");
            // A missing RECEIVED keeps -1, while a value such as "12a" makes parseLong throw
            // NumberFormatException, which passes out of parse to the catch below.
            m_bytesReceived = (received == null) ? -1 : Long.parseLong(received);
          }
        }
      });
      parser.parse(new InputSource(new ByteArrayInputStream(rawResponse)));
    }
    catch (SAXException e)
    {
      throw new InvalidResponseException("Could not parse the diagnostic upload response.", e);
    }
    catch (IOException e)
    {
      throw new InvalidResponseException("Could not read the diagnostic upload response.", e);
    }
    catch (NumberFormatException e)
    {
      throw new InvalidResponseException("Invalid byte count in the diagnostic upload response.", e);
    }
    // Reached when the body parsed but had no DIAG_UPLOAD_RESPONSE element, or no STATUS attribute
    // on it.
    if (m_status == null)
    {
      throw new InvalidResponseException("The diagnostic upload response holds no status.");
    }
  }

  /**
   * Return the number of package bytes the server holds.
   *
   * @returns The number of package bytes the server holds.
   */
  public long getBytesReceived()
  {
    return m_bytesReceived;
  }

  /**
   * Return the upload session ID.
   *
   * @returns The upload session ID.
   */
  public String getSessionID()
  {
    return m_sessionID;
  }

  /**
   * Raise the error the server names in a response that is not a success.
   *
   * @exception CCRException The exception matching the server error.
   */
  public void checkStatus() throws CCRException
  {
    // Exact, case-sensitive match: only "SUCCESS" returns, while "success" or "FAILURE" go on to
    // raise an exception.
    if (SUCCESS.equals(m_status))
      return;
    String msg = "Diagnostic upload server error " + m_error + ": " + m_message;
    // String.valueOf turns a missing ERROR into "null", which reaches default instead of throwing
    // NullPointerException from a switch on null. For ERROR="SR_CLOSED" MESSAGE="x", this throws
    // SRClosedException with "Diagnostic upload server error SR_CLOSED: x".
    switch (String.valueOf(m_error))
    {
      case "INVALID_CREDENTIALS": throw new InvalidCredentialsException(msg);
      case "KEY_MISMATCH":        throw new KeyMismatchException(msg);
      case "INVALID_SR":          throw new InvalidSRException(msg);
      case "SR_CLOSED":           throw new SRClosedException(msg);
      case "CSI_MISMATCH":        throw new CSIMismatchException(msg);
      case "DUPLICATE_UPLOAD":    throw new DuplicateUploadException(msg);
      case "INVALID_REQUEST":     throw new InvalidRequestException(msg);
      case "MESSAGE_FORMAT":      throw new MessageFormatException(msg);
      case "NOT_SUPPORTED":       throw new NotSupportedException(msg);
      case "INTERNAL_ERROR":      throw new InternalException(msg);
      // Any error name not listed, including a listed one written in a different case, becomes the
      // generic ServerException.
      default:                    throw new ServerException(msg);
    }
  }
}
