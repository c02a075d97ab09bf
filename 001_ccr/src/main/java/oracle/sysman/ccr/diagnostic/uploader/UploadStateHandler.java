/*
 * Parses one upload state file with a validating SAX parser and keeps its attributes for the
 * getters. The constructor runs the whole parse with this object as both content and error
 * handler, so startElement fills the fields during construction and the getters only read them
 * afterwards. A validation error, a bad number or a read failure ends construction with an
 * exception, so a built handler always holds a file that passed validation.
 */
package oracle.sysman.ccr.diagnostic.uploader;

import java.io.File;
import java.io.IOException;

import oracle.sysman.ccr.common.exception.NoSuchReqException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.InvalidStateException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateAccessException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads an upload state file as UploadState writes it, checked against
 * DiagnosticUpload.dtd.
 */
public class UploadStateHandler extends DefaultHandler
{
  /**
   * Each field stays null, or -1 for numbers, when its element is absent, and the getters return
   * that value as is.
   */
  private String m_submitTime = null;
  private String m_startTime = null;
  private String m_updateTime = null;
  private String m_endTime = null;
  private String m_packageName = null;
  private long m_packageSize = -1;
  private String m_packageDigest = null;
  private String m_state = null;
  private long m_progress = -1;
  private int m_processID = -1;
  private int m_restartCount = -1;

  /**
   * Constructor to read an upload state file.
   *
   * @param stateFile  The upload state file.
   *
   * @exception NoSuchReqException Thrown when the state file does not exist.
   * @exception InvalidStateException Thrown when the state file cannot be understood.
   * @exception StateAccessException Thrown when the state file cannot be read.
   */
  public UploadStateHandler(File stateFile) throws NoSuchReqException,
                                                   InvalidStateException,
                                                   StateAccessException
  {
    String path = stateFile.getAbsolutePath();
    // Checked first so a missing file is reported as NoSuchReqException rather than as an
    // IOException from the parse.
    if (!stateFile.exists())
      throw new NoSuchReqException(UploadState.prefixMsg("No upload state found.", path));
    try
    {
      XMLReader parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
      parser.setFeature("http://xml.org/sax/features/validation", true);
      parser.setContentHandler(this);
      parser.setErrorHandler(this);
      // The file's URI is given as the system id, against which the parser resolves relative
      // references in the file such as its DTD.
      parser.parse(new InputSource(stateFile.toURI().toString()));
    }
    catch (SAXException e)
    {
      throw new InvalidStateException(UploadState.prefixMsg("Invalid upload state: " + e.getMessage(), path), e);
    }
    catch (NumberFormatException e)
    {
      // Thrown out of startElement by parseLong or parseInt when SIZE, PROGRESS, ID or COUNT is
      // missing (null) or not a number, e.g. SIZE="12k".
      throw new InvalidStateException(UploadState.prefixMsg("Invalid upload state: " + e.getMessage(), path), e);
    }
    catch (IOException e)
    {
      throw new StateAccessException(UploadState.prefixMsg("Could not read upload state: " + e.getMessage(), path), e);
    }
  }

  /**
   * Fails the parse on a document that does not follow the DTD.
   */
  public void error(SAXParseException e) throws SAXException
  {
    // DefaultHandler ignores recoverable errors, and DTD violations are reported as such, so
    // without this rethrow an invalid file would parse; fatal errors already throw by default.
    throw e;
  }

  /**
   * Matches elements by local name and ignores any other element; when an element repeats, the
   * last one's attributes win. Example: <Package NAME="p.zip" SIZE="655360" .../> sets the name
   * and a size of 655360.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    if ("DiagnosticUpload".equals(localName))
    {
      m_submitTime = atts.getValue("SUBMITTIME");
      m_startTime = atts.getValue("STARTTIME");
      m_updateTime = atts.getValue("UPDATETIME");
      m_endTime = atts.getValue("ENDTIME");
    }
    else if ("Package".equals(localName))
    {
      m_packageName = atts.getValue("NAME");
      m_packageSize = Long.parseLong(atts.getValue("SIZE"));
      m_packageDigest = atts.getValue("DIGEST");
    }
    else if ("Upload".equals(localName))
    {
      m_state = atts.getValue("STATE");
      m_progress = Long.parseLong(atts.getValue("PROGRESS"));
    }
    else if ("Process".equals(localName))
    {
      m_processID = Integer.parseInt(atts.getValue("ID"));
    }
    else if ("Restart".equals(localName))
    {
      m_restartCount = Integer.parseInt(atts.getValue("COUNT"));
    }
  }

  public String getEndTime()
  {
    return m_endTime;
  }

  public String getPackageDigest()
  {
    return m_packageDigest;
  }

  public String getPackageName()
  {
    return m_packageName;
  }

  public long getPackageSize()
  {
    return m_packageSize;
  }

  public int getProcessID()
  {
    return m_processID;
  }

  public long getProgress()
  {
    return m_progress;
  }

  public int getRestartCount()
  {
    return m_restartCount;
  }

  public String getStartTime()
  {
    return m_startTime;
  }

  public String getState()
  {
    return m_state;
  }

  public String getSubmitTime()
  {
    return m_submitTime;
  }

  public String getUpdateTime()
  {
    return m_updateTime;
  }
}
