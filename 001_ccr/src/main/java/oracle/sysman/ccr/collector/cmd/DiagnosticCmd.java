package oracle.sysman.ccr.collector.cmd;

import java.util.HashMap;
import java.util.Iterator;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.exception.CSIMismatchException;
import oracle.sysman.ccr.common.exception.CredentialsNotFoundException;
import oracle.sysman.ccr.common.exception.InternalException;
import oracle.sysman.ccr.common.exception.InvalidCredentialsException;
import oracle.sysman.ccr.common.exception.InvalidEndPointException;
import oracle.sysman.ccr.common.exception.InvalidRequestException;
import oracle.sysman.ccr.common.exception.InvalidSRException;
import oracle.sysman.ccr.common.exception.KeyMismatchException;
import oracle.sysman.ccr.common.exception.MessageFormatException;
import oracle.sysman.ccr.common.exception.NoSuchReqException;
import oracle.sysman.ccr.common.exception.SRClosedException;
import oracle.sysman.ccr.common.exception.SRFormatException;
import oracle.sysman.ccr.common.exception.network.InvalidResponseException;
import oracle.sysman.ccr.common.exception.network.NotSupportedException;
import oracle.sysman.ccr.common.exception.network.ServerException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.diagnostic.common.exception.AlreadyUploadedException;
import oracle.sysman.ccr.diagnostic.common.exception.DuplicateUploadException;
import oracle.sysman.ccr.diagnostic.common.exception.UploadReqExistsException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageAccessException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageModifiedException;
import oracle.sysman.ccr.diagnostic.common.exception.diagpkg.PackageNotFoundException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.InvalidStateException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateAccessException;
import oracle.sysman.ccr.diagnostic.common.exception.diagstate.StateCreationException;
import oracle.sysman.ccr.diagnostic.uploader.UploaderMsgID;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.netmgr.ServerAccessException;
import oracle.sysman.ccr.netmgr.SessionTimeoutLimitException;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 *  Base class for the diagnostic commands. It holds the parsing
 *  and validation of the diagnostic qualifier and its parameters.
 **/
public abstract class DiagnosticCmd extends CollectorCmd
{
  
  /**
   * ==========================
   * Pre-initialization section
   * ==========================
   */
  
  private static Logger s_logger = Logger.getInstance(DiagnosticCmd.class);
  
  private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.diagnostic.uploader.Uploader");
  
  /*
   * =======================
   * Initialization section
   * =======================
   */
  
  /* -------------------------------------
   * Incident definition parameter section
   *
   * Declaration and method to get the 
   * incident definition parameter of the
   * diagnostics command. 
   * (e.g. diagnostic SR=xxxx.yyy,FILE=zzz.xyz)
   * ---------------------------------------
   */
  
  // The SR number for which to collect incident and/or patch information
  protected String      m_SRNumber  = null;
  
  // The Package (Incident/Patch package) name given by the FILE parameter
  protected String      m_pkgName   = null;

  /*
   * -------------------------------------- 
   * Supporting methods section
   * --------------------------------------
   */
  
  /**
   * Given the qualifier value specified by
   * user via command-line, this method 
   * extracts the values of the parameters
   * used to get the incident/patch package
   * data to upload.
   */
  private HashMap extractParams(String qVal)
  {
    // Temp var to hold param name/val pairs
    HashMap   nvPairs = new HashMap();
    
    RE re = null;
    // Try to instantiate a regular expression for matching qualifier value
    // based on expected structure
    try
    {
      // Match against a  structure in the form of "param1=value1, param2=value2, ..."
      // optionally enclosed in parenthesis "(param1=value1, param2=value2, ...)"
      re = new RE("\\(?([^=]*)=([^,)]*)");
    }
    catch (RESyntaxException rse)
    {
      if (s_logger.isDebugEnabled())
      {
        s_logger.debug(prefixMsg(rse.getMessage(), m_SRNumber, m_pkgName));
      }
    }
    
    // Try to match qualifier value against regular expression object
    int level = 0;
    // Each pass searches from index level onward. Names are upper-cased so "sr=" and "SR=" land on
    // the same key, and a repeated name keeps its last value. Example: for
    // "SR=1234.567,FILE=a.zip", group 2 of the first match ends at 11, so the next search starts
    // at 12, just past the comma.
    while(re.match(qVal, level))
    {
      // Put param-value pair in the map
      nvPairs.put(re.getParen(1).toUpperCase(), re.getParen(2));
      
      // Go to next subexpression match
      level = re.getParenEnd(2) + 1;
    }
    
    // Empty when the value holds no '=', e.g. "SR" alone.
    return nvPairs;
  }
  
  /**
   * Get the absolute path of the target state file that
   * corresponds to the given SR number.
   * @param  srNumber  -  the SR number to use to form CRD path
   * @return String for the corresponding state file
   */
  public static String getCRDFilePath(String srNumber)
  {
    // No SR gives no path; callers get null rather than a path under the state directory.
    if (srNumber == null)
    {
      return null;
    }
    
    // e.g. <oracle home>/<diagnostic state path>/xxxx.yyy/xxxx.yyy.crd - assuming SR=xxxx.yyy
    return FileSpec.catfile(new String[] { Collector.getOracleHome(), UplinkPath.STATE_DIAGNOSTIC_PATH, srNumber, srNumber + ".crd" });
  }
  
  /** Returns the corresponding diagnostics exit code for the 
   *  given exception object.
   *  
   *  @param  e  -  Exception object to be considered the cause of the 
   *                diagnostics command processing error.
   *  @return the diagnostics exit code for the given exception.
   */
  public static int getDiagExitCode(Exception e)
  {
    // Default for any exception not listed below, including a null argument, since instanceof is
    // false for null.
    int exitCode = 56;
    
    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Retrieving diagnostic exit code for exception: " + e);
    }
    // Checks run top to bottom and the first matching type wins, so a subtype must stay above any
    // supertype it extends. Some codes are shared: 69 for two request errors and 60 for SR and CSI
    // problems.
    if (e instanceof InvalidQualifierException)
    {
      exitCode = 55;
    }
    else if (e instanceof InvalidSRException)
    {
      exitCode = 60;
    }
    else if (e instanceof SRFormatException)
    {
      exitCode = 51;
    }
    else if (e instanceof InvalidEndPointException)
    {
      exitCode = 68;
    }
    else if (e instanceof InternalException)
    {
      // Same value as the default. Listing it makes an InternalException stop here, so it never
      // reaches a later branch.
      exitCode = 56;
    }
    else if (e instanceof SessionTimeoutLimitException)
    {
      exitCode = 63;
    }
    else if (e instanceof ServerAccessException)
    {
      exitCode = 61;
    }
    else if (e instanceof NetworkException)
    {
      exitCode = 62;
    }
    else if (e instanceof MessageFormatException)
    {
      exitCode = 69;
    }
    else if (e instanceof InvalidRequestException)
    {
      exitCode = 69;
    }
    else if (e instanceof NotSupportedException)
    {
      exitCode = 72;
    }
    else if (e instanceof KeyMismatchException)
    {
      exitCode = 22;
    }
    else if (e instanceof InvalidResponseException)
    {
      exitCode = 67;
    }
    else if (e instanceof ServerException)
    {
      exitCode = 70;
    }
    else if (e instanceof NoSuchReqException)
    {
      exitCode = 52;
    }
    else if (e instanceof AlreadyUploadedException)
    {
      exitCode = 54;
    }
    else if (e instanceof UploadReqExistsException)
    {
      exitCode = 65;
    }
    else if (e instanceof DuplicateUploadException)
    {
      exitCode = 64;
    }
    else if (e instanceof PackageAccessException)
    {
      exitCode = 59;
    }
    else if (e instanceof PackageNotFoundException)
    {
      exitCode = 58;
    }
    else if (e instanceof PackageModifiedException)
    {
      exitCode = 66;
    }
    else if (e instanceof InvalidStateException)
    {
      exitCode = 53;
    }
    else if (e instanceof StateCreationException)
    {
      exitCode = 71;
    }
    else if (e instanceof StateAccessException)
    {
      exitCode = 57;
    }
    else if (e instanceof InvalidCredentialsException)
    {
      exitCode = 73;
    }
    else if (e instanceof CredentialsNotFoundException)
    {
      exitCode = 74;
    }
    else if (e instanceof SRClosedException)
    {
      exitCode = 75;
    }
    else if (e instanceof CSIMismatchException)
    {
      exitCode = 60;
    }

    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Diagnostic exit code for exception is: " + exitCode);
    }
    
    return exitCode;
  }
  
  /**
   * Do any necessary initialization
   */
  protected void initializeParams()
    throws InvalidQualifierException
  {
    // ------------------------------
    // Extract the command line parameters
    // from the diagnostic qualifier
    //      diagnostic qualifier pattern: 
    //          'SR=<srNumber>,FILE=<packageFile>'
    // -------------------------------
    CommandQualifier cq = Collector.getQualifier("diagnostic");
    
    // Without the diagnostic qualifier, SR and FILE stay null and nothing is checked.
    if (cq == null)
    {
      return;
    }
    
    String qVal = cq.getQualifierValue();
    
    // A qualifier given with no value is likewise left unchecked.
    if (qVal != null)
    {
      // Extract params from qualifier value
      HashMap nvPairs = extractParams(qVal);
      
      // Get SR and file from parameters if specified
      // and initialize corresponding internal variables
      m_SRNumber = (String) nvPairs.get("SR");
      // Lookup keys are upper case because extractParams upper-cases names; values keep the case
      // the user typed.
      m_pkgName  = (String) nvPairs.get("FILE");
    
      if (s_logger.isDebugEnabled())
      {
        s_logger.debug("Extracted SR: " + m_SRNumber + ", FILE: " + m_pkgName);
      }
      
      // Verify required parameters were given, i.e. SR and FILE
      if (m_SRNumber == null && m_pkgName == null)
      {
        // No SR and FILE parameters given. They must be specified
        // along with the diagnostic qualifier. Throw exception to 
        // report error.
        String errMsg = s_msgBundle.getMessage(UploaderMsgID.INVALID_COMMAND_NO_SR_FILE, false);
        // Both missing gets its own message.
        throw new InvalidQualifierException(errMsg);
      }
      else if (m_SRNumber == null)
      {
        // No SR parameter given. It must be specified along with
        // the diagnostic qualifier. Throw exception to 
        // report error.
        String errMsg = s_msgBundle.getMessage(UploaderMsgID.INVALID_COMMAND_NO_SR, false);
        // Only SR is required, so a missing FILE alone passes this check.
        throw new InvalidQualifierException(errMsg);
      }
    }
  }

  /**
   * Check if the given SR number is of the following 
   * format <sr_number>.<sr_suffix>. The <sr_suffix> value 
   * is 3 digits or less. (e.g. "1234567890.123")
   * @param sr_candidate - the SR number to check
   * @return boolean indicating SR is valid format or not
   */
  protected boolean isValidSRFormat(String sr_candidate)
  {
    // Match regex against string for valid sr format
    RE re_sr    = null;
    boolean res = false;
    
    try
    {
      // Grouping for the parenthesis is:
      // 0 id is the whole string 
      // 1 id is the SR number and suffix
      re_sr = new RE("^([0-9]+\\.[0-9]{1,3})$");
      // The pattern is anchored at both ends: "1234567890.123" and "1.1" match, while "1234.5678",
      // "1234." and ".123" do not.
      res = re_sr.match(sr_candidate);
      
      if (res && (sr_candidate.length() == re_sr.getParen(1).length()))
      {
        return true;
      }
    }
    catch (RESyntaxException rse)
    {
      if (s_logger.isDebugEnabled())
      {
        s_logger.debug(prefixMsg(rse.getMessage(), m_SRNumber, m_pkgName));
      }
    }
    
    // Also reached when the pattern fails to compile, so every SR is then rejected.
    return false;
  }
  
  /*
   * ------------------------------
   * Pre-processing section (template methods)
   * ------------------------------
   */

  protected void preProcessRequest() throws InvalidQualifierException
  {
    // Validate input values
    // If invalid input found, throws an InvalidQualifierException
    validateQualifiers();
  }

  /*
   * -------------------------------------- 
   * Message generation methods section
   * --------------------------------------
   */
  
  /**
   * Add command line arguments as message placeholder values for message substitution
   * args[0] - SR
   * args[1] - FILE
   */
  public static String prefixMsg(String msg, String SRNumber, String pkgName)
  {
    // SR and FILE fill the first two placeholders of the prefix, in that order. Either may still
    // be null if parsing has not set it.
    String msgPrefix = s_msgBundle.getMessage(UploaderMsgID.COMMON_MSG_PREFIX, false, new Object[] { SRNumber, pkgName });
    
    // The prefix is joined to msg with no separator added here.
    return msgPrefix + msg;
  }
  
  /*
   * ---------------------------------
   * Validation section
   * ---------------------------------
   */
  
  /**
   * Validates command qualifiers.
   * Throws an InvalidQualifierException if an invalid qualifier is found.
   */
  private void validateQualifiers()
    throws InvalidQualifierException
  {
    String errMsg;
    
    if (s_logger.isDebugEnabled())
    {
      s_logger.debug("Validating qualifiers...");
    }

    // Iterate through all qualifiers
    Iterator it = Collector.getQualifierMap().keySet().iterator();
    
    // Every qualifier on the command line is checked, not just those this command reads. The first
    // name outside the six below aborts, with that name in the message.
    while (it.hasNext())
    {
      // Get name of current qualifier
      String qName = (String) it.next();

      if (s_logger.isDebugEnabled())
      {
        s_logger.debug("Validating qualifier: " + qName);
      }

      // Names compare ignoring case.
      if ("completed".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else if ("diagnostic".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else if ("restart".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else if ("force".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else if ("silent".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else if ("nointeractive".equalsIgnoreCase(qName))
      {
        ;// Valid qualifier, ok
      }
      else
      {
        // Invalid qualifier found, throw exception
        errMsg = s_msgBundle.getMessage(UploaderMsgID.INVALID_COMMAND_QUAL, false, new Object[] {qName });
        throw new InvalidQualifierException(errMsg);
      }
    }
  }
  
} // End of DiagnosticCmd class
