package oracle.sysman.ccr.diagnostic.uploader;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Properties;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.DiagnosticCmd;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.exception.CredentialsNotFoundException;
import oracle.sysman.ccr.common.exception.InvalidCredentialsException;
import oracle.sysman.ccr.common.exception.network.NotSupportedException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Utils;

/**
 * The credentials validation request object. 
 */
public class ValidationRequest extends Request
{
  ///////////////////
  /////////////////// Attributes
  ///////////////////
  private static Logger s_logger = 
  Logger.getInstance(ValidationRequest.class);
  /** The log and message bundle for this class */
  private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.diagnostic.uploader.Uploader");
  /** The validation request XML */
  private StringBuffer m_xmlRequestBuffer = null;

  // This is the version to use when the version isn't specified in the CRD
  private static final String DEFAULT_VERSION = "1.0";

  /** 
   * Constructor for validation request. 
   */
  public ValidationRequest()
  {
    // The initial capacity of 1024 characters only sizes the buffer; the StringBuffer grows when
    // more is appended.
    m_xmlRequestBuffer = new StringBuffer(1024);
  }

  /**
   * Close this and cleanup.
   */
  public void close()
  {
    // Cleanup
    m_xmlRequestBuffer.delete(0,  m_xmlRequestBuffer.length());
    // After close(), toString() and prepareValidationRequest() throw NullPointerException, so
    // close() must be the last call.
    m_xmlRequestBuffer = null;
    return;
  }

  /**
   * Prepares the validation request.
   *
   * @param crdFileName The CRD file name.
   *
   * @exception oracle.sysman.ccr.common.exception.CredentialsNotFoundException Thrown if the credentials cannot be located.
   * @exception oracle.sysman.ccr.common.exception.InvalidCredentialsException Thrown if the credentials are invalid.
   * @exception oracle.sysman.ccr.common.exception.network.NotSupportedException Declared but not thrown here.
   */
  public void prepareValidationRequest(String crdFileName)  throws CredentialsNotFoundException,
                                                                   InvalidCredentialsException,
                                                                   NotSupportedException
  {
    String userID = null;
    String password = null;
    String seedStr = null;

    // The user name and password characters
    char[] encUserBuf = null;
    char[] encPasswordBuf = null;

    // We need to print this back out exactly as it was in the CRD.
    // If it wasn't in there, then use "1.0"
    String version = DEFAULT_VERSION;
    // The CRD_VERSION value replaces DEFAULT_VERSION only in nointeractive mode. Prompted
    // credentials always use "1.0".
    String versionStr = null;

    // Clear buffer
    m_xmlRequestBuffer.delete(0,  m_xmlRequestBuffer.length());

    // If nointeractive is set, just use the credentials in the CRD
    if ( oracle.sysman.ccr.collector.Collector.qualifierSpecified("nointeractive") )
    {
      // With nointeractive, there is no prompt: the user ID, password and seed come only from the
      // CRD file.
      if ( s_logger.isDebugEnabled() )
        s_logger.debug("nointeractive qualifier specified. Loading CRD file.");

      // Get credentials
      String crdDir = DiagnosticCmd.getCRDFilePath(crdFileName);
      Properties credInfo = Utils.getCredInfo(crdDir);
      versionStr = credInfo.getProperty("CRD_VERSION");
      if ( versionStr != null )
        version = versionStr;

      // Check everything
      userID = credInfo.getProperty("METALINK_USER");
      password = credInfo.getProperty("METALINK_PSWD");
      seedStr = credInfo.getProperty("CRYPT_SEED");
      if ( s_logger.isDebugEnabled() )
      {
        s_logger.debug("Credentials information loaded.");
        s_logger.debug("user name: " + userID + ", version: " + version);
      }

      // Check creds
      if ( (userID == null)   ||
           (password == null) ||
           (seedStr == null))
      {
        throw new InvalidCredentialsException("Invalid credentials information.");
      }

      // If here, all is well ...
      encUserBuf = Utils.decryptValue(userID, seedStr);
      // Both values go through Utils.decryptValue with the same CRYPT_SEED, and the results are
      // appended to the request with the XML markup characters escaped.
      encPasswordBuf = Utils.decryptValue(password, seedStr);
    }
    else
    {
      String prompt;

      // Prompt the user for their username/password
      try
      {
        //userName prompt
        prompt = s_msgBundle.getMessage(UploaderMsgID.ML_USERNAME_PROMPT, false);
        System.out.println();

        String platform;
        platform = System.getProperty("os.name").toLowerCase();
        // The lower-cased os.name must contain "windows" for typed input to be masked by the
        // Eraser thread. On other platforms input is read plainly after the prompt.
        if ( platform != null && platform.indexOf("windows") >= 0 )
        {
          // The Eraser constructor prints the prompt itself, so the prompt is not printed again
          // here. The thread keeps overwriting echoed characters while readInput() blocks, and is
          // stopped once the line has been read.
          Eraser eraser = new Eraser(this, prompt + ' ');
          eraser.start();
          encUserBuf = readInput();
          eraser.stopErasing();
        }
        else
        {
          System.out.print(prompt + ' ');
          encUserBuf = readInput();
        }

        //password prompt
        prompt = s_msgBundle.getMessage(UploaderMsgID.ML_PASSWORD_PROMPT, false);
        System.out.println();

        if ( platform != null && platform.indexOf("windows") >= 0 )
        {
          Eraser eraser = new Eraser(this, prompt + ' ');
          eraser.start();
          encPasswordBuf = readInput();
          eraser.stopErasing();
        }
        else
        {
          System.out.print(prompt + ' ');
          encPasswordBuf = readInput();
        }
        System.out.println();
      }
      catch (IOException e)
      {
        // A failed read from standard input is reported as missing credentials, with the
        // IOException as its cause.
        throw new CredentialsNotFoundException("Could not obtain credentials information.", e);
      }
    }
    if ( s_logger.isDebugEnabled() )
      s_logger.debug("Credentials information obtained and validated. Preparing validation request XML.");

    //Build the XML CRD request
    m_xmlRequestBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" + "<ML_CRD VERSION=\"" + version + "\">");
    m_xmlRequestBuffer.append("<METALINK_USER>");
    appendEscaped(encUserBuf);
    m_xmlRequestBuffer.append("</METALINK_USER>");
    m_xmlRequestBuffer.append("<METALINK_PSWD>");
    appendEscaped(encPasswordBuf);
    m_xmlRequestBuffer.append("</METALINK_PSWD>");
    m_xmlRequestBuffer.append("</ML_CRD>");

    return;
  }

  // Append the characters to the request, with the XML markup characters escaped
  private void appendEscaped(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      if (chars[i] == '&')
        m_xmlRequestBuffer.append("&amp;");
      else if (chars[i] == '<')
        m_xmlRequestBuffer.append("&lt;");
      else if (chars[i] == '>')
        m_xmlRequestBuffer.append("&gt;");
      else
        m_xmlRequestBuffer.append(chars[i]);
    }
  }

  // Read one line from standard input, growing the buffer by 128 characters whenever it fills
  private char[] readInput ()
  throws java.io.IOException
  {
    // Reads raw bytes and casts each to char, so there is no charset decoding. Reading stops at
    // "\n", "\r\n", "\r" followed by end of input, or end of input. A "\r" followed by any other
    // byte is kept in the result.
    int bufsize = 128;
    char[] inpbuf = new char[ bufsize ];   // Buffer for read input characters
    char[] bigbuf = null;         // The result has only those characters the user typed in

    // The one byte pushed back after a lone "\r" is always read again inside this same call, so
    // wrapping System.in anew on each call loses no input.
    PushbackInputStream in = new PushbackInputStream(System.in);
    int i;   // Index where we read
    int read;

    read = in.read();
    i = 0;
    while ( (read != -1) && ( (char) read != '\n') ) {
      if ( (char) read == '\r') {
        // Check if next one is \n
        int next = in.read();
        if (next == '\n' || next == -1) {
          // if \r\n, eat the \n, else do nothing
          break;
        }
        in.unread(next);
      }
      inpbuf[i] = (char) read;
      if (++i == bufsize) {
        // The buffer grows from 128 to 256 to 384 characters, and so on. The old buffer is blanked
        // with spaces before being dropped.
        bigbuf = new char[ bufsize + 128];
        bufsize += 128;
        System.arraycopy( inpbuf, 0, bigbuf, 0, i );
        // Clear contents of inpbuf
        Arrays.fill(inpbuf, ' ');
        // Point inpbuf to the bigger buffer
        inpbuf = bigbuf;
      }
      read = in.read();
    }

    // The result is exactly as long as the input line. An empty line, or immediate end of input,
    // gives a zero-length array.
    bigbuf = new char[ i ];
    System.arraycopy( inpbuf, 0, bigbuf, 0, i );
    // Clear contents of original buffer
    Arrays.fill(inpbuf, ' ');
    return bigbuf;
  }

  /**
   * Returns the validation request XML.
   *
   * @returns The validation request XML.
   */
  public String toString()
  {
    return m_xmlRequestBuffer.toString();
  }

  /**
   * Helper class to erase user input characters.
   */
  static class Eraser extends Thread
  {
    private final ValidationRequest owner;

    /**
     * volatile so the value set by stopErasing() on the reading thread is seen by the erasing
     * loop.
     */
    private volatile boolean keepErasing;

    private String prompt = null;

    public Eraser(final ValidationRequest request, final String prompter)
    {
      owner = request;
      keepErasing = true;
      prompt = null;
      System.out.print(prompter);
    }

    private void erase()
    {
      // char + String concatenates to "\b ": the cursor moves back one place and a space covers
      // the last echoed character.
      System.out.print('\b' + " ");
    }

// Start overriding Thread
    public void run()
    {
      int oldPriority = Thread.currentThread().getPriority();
      // Maximum priority helps erasing keep pace with typing. The old priority is restored when
      // the loop ends.
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

      while (keepErasing)
      {
        try
        {
          erase();
          // Erases about once per millisecond. An interrupt is ignored, so only stopErasing() ends
          // the loop.
          Thread.sleep(1);
        }
        catch( InterruptedException e)
        {
        }
      }
      Thread.currentThread().setPriority(oldPriority);
    }
// Finish overriding Thread

    public void stopErasing()
    {
      // Returns without waiting for the thread, so one more erase may still run after this call.
      keepErasing = false;
    }
  }

} // end of class
