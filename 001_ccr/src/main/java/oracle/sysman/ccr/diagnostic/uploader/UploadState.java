package oracle.sysman.ccr.diagnostic.uploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.exception.NoSuchReqException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.diagnostic.common.DiagnosticMsgID;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.InvalidStateException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateAccessException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateCreationException;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.XMLOps;

/**
 * The diagnostic upload state object. This object is maintained on disk
 * (one per package) and used to restart and recover a package upload.
 *
 * Times are kept as strings in the format "MM-dd-yyyy HH:mm:ss".
 */
public class UploadState 
{
  ///////////////////
  /////////////////// Attributes
  ///////////////////
  /** The logger for this class */
  private static Logger s_logger = 
  Logger.getInstance(UploadState.class);
  /** The log and message bundle for this class */
  private static MessageBundle s_msgBundle = 
  MessageBundle.getInstance("oracle.sysman.ccr.diagnostic.uploader.Uploader");
  /**
   * Second bundle for the common DiagnosticMsgID messages (STATE_ACCESS_ERROR), which the uploader
   * bundle does not serve.
   */
  private static MessageBundle s_msgCommonBundle = 
  MessageBundle.getInstance("oracle.sysman.ccr.diagnostic.common.Diagnostic");
  /** The upload state file */
  private File m_stateFile = null;
  /** The package file name */
  private String m_packageName = null;
  /** The package file size */
  private long m_packageSize = -1;
  /** The package file digest value */
  private String m_packageDigest = null;
  /** The submit time of the package */
  private String m_submitTime = null;
  /** The start time of the current upload operation */
  private String m_startTime = null;
  /** The end time of the last upload operation */
  private String m_endTime = null;
  /** The update time of the upload state */
  private String m_updateTime = null;
  /** The state this upload state represents */
  private String m_state = null;
  /** The upload progress in bytes */
  private long m_progress = -1;
  /** The process ID of the UploadDaemon */
  private int m_processID = -1;
  /** The number of times the upload was restarted */
  private int m_restartCount = -1;
  /** The Service Request ID */
  private String m_serviceRequest = null;
  /** The upload state XML to write to disk */
  private StringBuffer m_uploadStateXML = null;

  /** 
   * Constructor to load upload state. Used whenver an upload state object
   * needs to be loaded from an upload state file.
   *
   * @param stateFile  The file from which the upload state will be loaded.
   *
   * @exception InvalidStateException Thrown when the state file cannot be 
   *                                  understood.
   * @exception StateAccessException Thrown when the state file cannot be 
   *                                 accessed.
   */
  public UploadState(File stateFile) throws InvalidStateException,
                                            StateAccessException,
                                            NoSuchReqException
  {
    load(stateFile);
  }

  /**
   * Constructor to update upload state. Used whenver an upload state should be
   * set to restarting prior to uploading.
   *
   * @param sr          The Service Request ID for this package's state.
   * @param packageName The package's file name.
   *
   * @exception InvalidStateException Thrown when the state file cannot be 
   *                                  understood.
   * @exception StateAccessException Thrown when the state file cannot be 
   *                                 accessed.
   * @exception NoSuchReqException Thrown when the state for an SR does 
   *                               not exist.
   */
  public UploadState(String sr, String packageName) throws InvalidStateException,
                                                           StateAccessException,
                                                           NoSuchReqException
  {
    // load() builds the state file path from sr and packageName, so both must be set first. load()
    // then replaces m_packageName with the name stored in the file.
    m_serviceRequest = sr;
    m_packageName = packageName;
    load();
    DateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    Date nowDate = new Date();

    // Update ..
    m_restartCount++;
    m_startTime = fmt.format(nowDate);
    m_processID = -1;
  }

  /** 
   * Constructor to create and write out an upload state object. 
   *
   * @param sr         The Service Request ID for this package's state.
   * @param pkgName    The package file name.
   * @param pkgSize    The size of the package file.
   * @param pkgDigest  The digest of the package file.
   *
   * @exception StateCreationException Thrown when the state cannot be 
   *                                   created.
   * @exception StateAccessException Thrown when the state file cannot
   *                                 be accessed.
   */
  public UploadState(String sr, 
                     String pkgName, 
                     long pkgSize, 
                     String pkgDigest) throws StateCreationException,
                                              StateAccessException
  {
    m_packageName = pkgName;
    m_packageSize = pkgSize;
    m_packageDigest = pkgDigest;
    m_serviceRequest = sr;
    // This constructor, like create(), only fills fields in memory. The state file first appears
    // on the first update() call.
    m_processID = -1;
    create();
  }

  /**
   * Create the upload state.
   */
  private void create() throws StateCreationException,
                               StateAccessException
  {
    // Set start time
    SimpleDateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    // A new state has equal submit and start times. The "MM-dd-yyyy HH:mm:ss" pattern zero-pads
    // every field, so each time string is 19 characters.
    m_submitTime = fmt.format(new Date());
    m_startTime = m_submitTime;

    // Set start state, progress, & restart count
    m_state = "STARTED";
    m_progress = 0;
    // m_endTime stays null here, so ENDTIME is left out of the written XML until the state becomes
    // "COMPLETED".
    m_restartCount = 0;
    return;
  }

  /**
   * Returns the full DTD path.
   *
   * @returns The full DTD path.
   */
  private String getDTDPath()
  {
    // The "file:" prefix goes in front of the home directory, so the joined path serves as the
    // SYSTEM identifier in the DOCTYPE.
    String[] elems = new String[]
                     {"file:" + Collector.getOracleHome(),
                      UplinkPath.DTD_HOME_PATH,
                      "DiagnosticUpload.dtd"};
    return FileSpec.catfile(elems);
  }

  /**
   * Return the time of the most recent successful shipment.
   *
   * @returns The time of the most recent successful shipment.
   */
  public String getEndTime()
  {
    return m_endTime;
  }

  /**
   * Return the package digest of the package being shipped.
   *
   * @returns The package digest of the package being shipped.
   */
  public String getPackageDigest()
  {
    return m_packageDigest;
  }

  /**
   * Return the package file name of the package being shipped.
   *
   * @returns The package file name of the package being shipped.
   */
  public String getPackageName()
  {
    return m_packageName;
  }

  /**
   * Return the package file size of the package being shipped.
   *
   * @returns The package file size of the package being shipped.
   */
  public long getPackageSize()
  {
    return m_packageSize;
  }

  /**
   * Return the process ID of the UploadDaemon.
   *
   * @returns The process ID of the UploadDaemon.
   */
  public int getProcessID()
  {
    return m_processID;
  }

  /**
   * Return the progress of the package upload.
   *
   * @returns The progress of the package upload.
   */
  public long getProgress()
  {
    return m_progress;
  }

  /**
   * Return the UploadDaemon restart count.
   *
   * @returns The UploadDaemon restart count.
   */
  public int getRestartCount()
  {
    return m_restartCount;
  }

  /**
   * Return the start time of the shipment.
   *
   * @returns The start time of the shipment.
   */
  public String getStartTime()
  {
    return m_startTime;
  }

  /**
   * Return the state.
   *
   * @returns The state.
   */
  public String getState()
  {
    return m_state;
  }

  /**
   * Return the upload state file path.
   *
   * @returns The upload state file path.
   */
  private String getStateFilePath()
  {
    return getStateFilePath(m_serviceRequest, m_packageName);
  }

  /**
   * Return the upload state file path.
   *
   * @param sr           The SR folder for this upload state.
   * @param packageName  The package name for this upload state.
   *
   * @returns The upload state file path.
   */
  public static String getStateFilePath(String sr, String packageName)
  {
    // Build the path to the state file
    File packageFile = new File(packageName);
    // Only the last path component of packageName is used. For example, "/tmp/pkg.zip" under SR
    // "123" gives <home>/<STATE_DIAGNOSTIC_PATH>/123/pkg.zip.xml. The ".xml" suffix is what
    // DiagState filters on when it walks the SR folders.
    String[] st =  new String[] {Collector.getOracleHome(),
                                 UplinkPath.STATE_DIAGNOSTIC_PATH,
                                 sr,
                                 packageFile.getName() + ".xml"};
    return FileSpec.catfile(st);
  }

  /**
   * Return the time of package submission.
   *
   * @returns The time of package submission. 
   */
  public String getSubmitTime()
  {
    return m_submitTime;
  }

  /**
   * Return the upload state's update time.
   *
   * @returns The upload state's update time. 
   */
  public String getUpdateTime()
  {
    return m_updateTime;
  }

  /**
   * Load the upload state.
   */
  private void load() throws InvalidStateException,
                             StateAccessException,
                             NoSuchReqException
  {
    // Uses m_serviceRequest and m_packageName, so both must be set before this is called.
    load(new File(getStateFilePath()));
    return;
  }

  /**
   * Load the upload state.
   *
   * @param stateFile  The input upload state file to be loaded.
   */
  private void load(File stateFile) throws InvalidStateException,
                                           StateAccessException,
                                           NoSuchReqException
  {
    if (s_logger.isDebugEnabled())
      s_logger.debug(prefixMsg("Loading upload state.", stateFile.getAbsolutePath()));

    // Create a handler to parse the state
    UploadStateHandler hlr = new UploadStateHandler(stateFile);

    // Get properties
    m_startTime = hlr.getStartTime();
    // All fields come from the parsed file. Exceptions raised by UploadStateHandler while parsing
    // propagate to the caller unchanged.
    m_submitTime = hlr.getSubmitTime();
    m_updateTime = hlr.getUpdateTime();
    m_packageName = hlr.getPackageName();
    m_packageSize = hlr.getPackageSize();
    m_packageDigest = hlr.getPackageDigest();
    m_state = hlr.getState();
    m_progress = hlr.getProgress();
    m_processID = hlr.getProcessID();
    m_restartCount = hlr.getRestartCount();
    m_endTime = hlr.getEndTime();
    return;
  }

  /**
   * Prefix the message with the state file path.
   *
   * @param msg        The message to be logged.
   * @param stateFile  The state file path.
   *
   * @returns the prefixed message.
   */
  public static String prefixMsg(String msg, String stateFile)
  {
    // For example, prefixMsg("Writing", "/s/a.xml") gives "[STATE: /s/a.xml] - Writing".
    String prefix = "[STATE: " + stateFile + "] - ";
    return prefix + msg;
  }

  /**
   * Set the state output directory and file.
   */
  private void setupStateDir() throws StateCreationException
  {
    // Get the state file
    File stateFile = new File(getStateFilePath());

    // Make sure the state directory is created
    File newFile = new File(stateFile.getParent());
    if (newFile.exists() == false)
    {
      if (s_logger.isDebugEnabled())
        s_logger.debug(prefixMsg("Creating directory structure for upload state.", stateFile.getAbsolutePath()));
      // mkdirs() also creates any missing parent directories. Only a false result when the folder
      // did not already exist is treated as an error.
      if (newFile.mkdirs() == false)
      {
        String eErr = s_msgBundle.getMessage(UploaderMsgID.STATE_CREATION_ERROR, false);
        throw new StateCreationException(prefixMsg(eErr, stateFile.getAbsolutePath()));
      }
    }
    return;
  }

  /**
   * Updates and writes out the updated upload state file.
   *
   * @param state     The update state of the upload.
   * @param progress  The update progress of the upload.
   *
   * @exception StateCreationException Thrown when the state cannot be 
   *                                   updated.
   * @exception StateAccessException Thrown when the state file cannot
   *                                 be accessed.
   */
  public void update(String state, long progress) throws StateCreationException,
                                                         StateAccessException
  {
    m_state = state;
    m_progress = progress;
    // Set end time if we're complete
    if (m_state.equals("COMPLETED"))
    {
      // Set end time
      SimpleDateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
      m_endTime = fmt.format(new Date());
    }
    // Every update rewrites the whole state file, not just the changed values.
    writeUploadState();
    return;
  }

  /**
   * Write out the upload state file.
   */
  private void writeUploadState() throws StateCreationException,
                                         StateAccessException
  {
    FileOutputStream ostream = null;
    try
    {
      // Create the directory structure
      setupStateDir();

      // Update the update time
      SimpleDateFormat fmt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
      m_updateTime = fmt.format(new Date());

      // Open the state file for writing
      ostream = new FileOutputStream(getStateFilePath());

      // Build the XML
      if (m_uploadStateXML == null)
        m_uploadStateXML = new StringBuffer();
      // The buffer is reused across writes. Clearing it first keeps the previous XML from being
      // written again.
      m_uploadStateXML.delete(0,  m_uploadStateXML.length());

      // Header
      m_uploadStateXML.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n" + 
                              "<!DOCTYPE DiagnosticUpload SYSTEM \"" + getDTDPath() + "\">" +
                              "<DiagnosticUpload SUBMITTIME=\"" + m_submitTime + "\" " +
                              "STARTTIME=\"" + m_startTime + "\" " +
                              "UPDATETIME=\"" + m_updateTime + "\"");

      // Add End-Time
      if (m_endTime != null)
        m_uploadStateXML.append(" ENDTIME=\"" + m_endTime + "\"");
      m_uploadStateXML.append(">" + 
                              "  <Package " + XMLOps.makeNVPair("NAME", m_packageName) + 
                              "SIZE=\"" + m_packageSize + "\" " +
                              "DIGEST=\"" + m_packageDigest + "\"/>" +
                              "  <Upload STATE=\"" + m_state + "\" " +
                              "PROGRESS=\"" + m_progress + "\"/>" + 
                              "  <Process ID=\"" + m_processID + "\"/>" +
                              "  <Restart COUNT=\"" + m_restartCount + "\"/>" +
                              "</DiagnosticUpload>");

      // Write the file
      if (s_logger.isDebugEnabled())
      {
        s_logger.debug(prefixMsg("Writing upload state.", getStateFilePath()));
        s_logger.debug(m_uploadStateXML.toString());
      }
      ostream.write((m_uploadStateXML.toString()).getBytes("UTF-8"));
      ostream.flush();
      ostream.close();
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it must be caught first. Both cases
      // map to the same StateAccessException, prefixed with the state file path.
      String eErr = 
      s_msgCommonBundle.getMessage(DiagnosticMsgID.STATE_ACCESS_ERROR, false, new Object[] {e.getMessage()});
      throw new StateAccessException(prefixMsg(eErr, getStateFilePath()));
    }
    catch (IOException e)
    {
      String eErr = 
      s_msgCommonBundle.getMessage(DiagnosticMsgID.STATE_ACCESS_ERROR, false, new Object[] {e.getMessage()});
      throw new StateAccessException(prefixMsg(eErr, getStateFilePath()));
    }
    finally
    {
      // Closes the file on the error paths too; after the close above this has no effect.
      if (ostream != null)
      {
        try { ostream.close(); } catch (IOException e) {}
      }
    }
    return;
  }

} // end of class
