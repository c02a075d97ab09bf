package oracle.sysman.ccr.diagnostic.common;

import java.io.File;

import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateAccessException;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * The diagnostic state processor. Walks the SR folders below the diagnostic
 * state directory and returns the .xml state files found in them.
 */
public class DiagState 
{
  ///////////////////
  /////////////////// Attributes
  ///////////////////
  /** The logger for this class */
  private static Logger s_logger = 
  Logger.getInstance(DiagState.class);
  /** The log and message bundle for this class */
  private static MessageBundle s_msgBundle = 
  MessageBundle.getInstance("oracle.sysman.ccr.diagnostic.common.Diagnostic");
  /** The arrays of SR folders */
  private File[] m_SRDir = null;
  /** The index into the array of SR folders */
  private int m_SRDirIndex = -1;
  /** The array of state files */
  private File[] m_stateFiles = null;
  /** The index into the array of state files */
  private int m_stateFilesIndex = -1;
  /** The current state file */
  private File m_stateFile = null;
  /** The ORACLE_HOME */
  private String m_oracleHome = null;
  /** Clearn out SR folders? */
  private boolean m_clear = false;

  /** 
   * Constructor for diagnostic state processor. 
   *
   * @param oracleHome  CCR installation home directory.
   * @param clear       Clear state after processing?
   *
   * @exception StateAccessException Thrown when the state files folders cannot
   *                                 be accessed.
   */
  public DiagState(String oracleHome, boolean clear) throws StateAccessException
  {
    m_oracleHome = oracleHome;
    m_clear = clear;
    initialize();
  }

  public DiagState(String oracleHome, String SR, boolean clear) throws StateAccessException
  {
    m_oracleHome = oracleHome;
    m_clear = clear;
    initialize(SR);
  }

  /**
   * Return the next state file to evaluate.
   *
   * @returns The next state file.
   */
  public File getNextStateFile()
  {
    // Reset
    m_stateFile = null;

    // Check ..
    if (m_SRDir == null)
      return m_stateFile;

    // Get the next .xml file
    while (m_stateFile == null)
    {
      // Next state file
      m_stateFilesIndex++;

      // Have a state list ?
      if ((m_stateFiles != null) && (m_stateFilesIndex < m_stateFiles.length))
      {
        // Every entry of the current SR folder is looked at. Subdirectories and names not ending
        // in ".xml" are dropped by setting m_stateFile back to null, which keeps the loop running.
        m_stateFile = m_stateFiles[m_stateFilesIndex];
        if (s_logger.isDebugEnabled())
          s_logger.debug("Evaluating state file: " + m_stateFile.getAbsolutePath());

        // Directory or not an .xml file?
        if (m_stateFile.isDirectory() || (m_stateFile.getName().endsWith(".xml") == false))
          m_stateFile = null;
      }
      else
      {
        // Next SR folder
        if (loadNextSRStates() == false)
          break;
        // loadNextSRStates() reset m_stateFilesIndex to -1, so the next pass increments it to 0
        // and reads the new folder's first entry.
        m_stateFile = null;
      }
    }
    if (m_stateFile == null)
    {
      if (s_logger.isDebugEnabled())
        s_logger.debug("No more state files.");
    }
    else
    {
      if (s_logger.isDebugEnabled())
        s_logger.debug("Next state file: " + m_stateFile.getAbsolutePath());
    }
    return m_stateFile;
  }

  /**
   * Initialize diagnostic state processor.
   */
  private void initialize() throws StateAccessException
  {
    // Get the list of SR folders to process
    File dir = new File(FileSpec.catfile(new String[] {m_oracleHome, UplinkPath.STATE_DIAGNOSTIC_PATH}));
    // listFiles() returns null when the directory does not exist or cannot be read. A missing
    // state directory is not an error: m_SRDir stays null and getNextStateFile() then returns null
    // at once.
    m_SRDir = dir.listFiles();

    // Check ..
    if ((m_SRDir == null) && (dir.exists()))
    {
      String fErr = "Could not obtain the state directory list.";
      String eErr = 
      s_msgBundle.getMessage(DiagnosticMsgID.STATE_ACCESS_ERROR, false, new Object[] {fErr});
      throw new StateAccessException(eErr);
    }

    // Initialize indices
    m_SRDirIndex = 0;
    // m_SRDirIndex 0 means no SR folder has been loaded yet, so loadNextSRStates() has no previous
    // folder to delete. The first getNextStateFile() call finds m_stateFiles null and loads the
    // first folder.
    m_stateFilesIndex = -1;
    return;
  }

  private void initialize(String SR) throws StateAccessException
  {
    // Use the given SR folder only
    File dir = new File(FileSpec.catfile(new String[] {m_oracleHome, UplinkPath.STATE_DIAGNOSTIC_PATH, SR}));

    // Only this one SR folder is visited. If it is missing or not a directory, loadNextSRStates()
    // skips it and no state files are returned.
    m_SRDir = new File[] {dir};

    // Check ..
    if (m_SRDir == null)
    {
      String fErr = "Could not obtain the state directory list.";
      String eErr = 
      s_msgBundle.getMessage(DiagnosticMsgID.STATE_ACCESS_ERROR, false, new Object[] {fErr});
      throw new StateAccessException(eErr);
    }

    // Initialize indices
    m_SRDirIndex = 0;
    m_stateFilesIndex = -1;
    return;
  }

  private boolean loadNextSRStates()
  {
    // Delete the previous SR folder
    if ((m_SRDirIndex > 0) && (m_clear))
    {
      // m_SRDirIndex always points one past the folder last loaded, so index - 1 is the folder
      // just finished. The last folder is deleted on the call that finds none left. File.delete()
      // removes only an empty directory; when it fails, deleteOnExit() tries again when the JVM
      // exits.
      if (m_SRDir[m_SRDirIndex - 1].delete() == false)
        m_SRDir[m_SRDirIndex - 1].deleteOnExit();
      if (s_logger.isDebugEnabled())
        s_logger.debug("Deleted SR folder: " + m_SRDir[m_SRDirIndex - 1].getAbsolutePath());
    }

    // More SR states to process?
    if (m_SRDirIndex >= m_SRDir.length)
    {
      if (s_logger.isDebugEnabled())
        s_logger.debug("No more SR folders to process.");
      return false;
    }

    if (s_logger.isDebugEnabled())
      s_logger.debug("Loading state files from next SR folder.");

    // Load the next SR states
    m_stateFilesIndex = -1;
    // Entries that are not directories, or whose listing fails, are passed over. An empty folder
    // gives an empty, non-null array, so this still returns true and the caller simply moves on to
    // the next folder.
    m_stateFiles = null;

    // Move to the next SR folder, make sure that it exists
    while ((m_stateFiles == null) && (m_SRDirIndex < m_SRDir.length))
    {
      // Get the file list
      if (m_SRDir[m_SRDirIndex].isDirectory())
        m_stateFiles = m_SRDir[m_SRDirIndex].listFiles();

      // Increment the SR folder index
      m_SRDirIndex++;
    }

    // Check ..
    if (m_stateFiles == null)
      return false;
    return true;
  }

} // end of class
