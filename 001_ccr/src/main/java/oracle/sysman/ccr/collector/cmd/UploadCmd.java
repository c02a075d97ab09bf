package oracle.sysman.ccr.collector.cmd;

import HTTPClient.URI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * The upload command connects to the content receiver and sends any
 * previously collected configuration data to it.
 */
public class UploadCmd extends CollectorCmd
{
  private static Logger      s_log              = Logger.getInstance(UploadCmd.class);
  private static MessageBundle s_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");
  private final static String UPLOAD_URI        = "/em/upload";
  public final static String  COMMAND           = "upload";

  class XMLFileFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name)
    {
      // The suffix match is case-sensitive. "a.xml" and ".xml" pass, while "a.XML" and names
      // without a dot are rejected.
      int lio = name.lastIndexOf(".");
      return lio != -1 ? name.substring(lio).equals(".xml") : false;
    }
  }

  public UploadCmd( )
  {
    super( );
  }

  public UploadCmd(boolean useCustomBundledProxy)
  {
    super(useCustomBundledProxy);
  }

  /**
   * Connect to the Livelink server
   * 
   * @param address URL of content receiver
   * @throws UploadCommandException
   */
  private EndPoint connect(URI address) throws UploadCommandException
  {
    String hostname = Hostname.getHostname( );
    String oracleHome = Collector.getOracleHome( );
    EndPoint e = null;

    try
    {
      SecurityMgr securityMgr = SecurityMgr.getInstance( );
      e = new EndPoint(address, hostname, oracleHome, securityMgr.getCustomerOrgId( ), securityMgr
                       .getAuthenticationKeyString( ));
    }
    catch (NetworkException ce)
    {
      throw new UploadCommandException("Unable to connect to Oracle Configuration Manager content receiver", ce);
    }

    return e;
  }

  /**
   * Create the full path to the collection file.
   * 
   * @param collectionFileName The name of the file to which the collection is saved.
   * @return The full path to the collection file
   */
  private File getCollectionFilePath(String collectionFileName)
  {
    return new File(FileSpec.catfile(new String[]
    { Collector.getOracleHome( ), UplinkPath.STATE_UPLOAD_PATH, collectionFileName }));
  }

  /**
   * Get the address of the server that will be uploaded to.
   * 
   * @return A URL of the server.
   */
  private URI getLiveLinkServerAddress(
                                       ) throws UploadCommandException
  {
    URI u = null;

    try
    {
      u = getEndpointUri(UPLOAD_URI);
    }
    catch (CommandException ce)
    {
      throw new UploadCommandException("Unable to Determine Oracle Configuration Manager content receiver endpoint", ce);
    }

    return u;
  }

  /**
   * Get the list of file names that should be uploaded.
   * 
   * @return An array of file names. If no names are found or no names meet the filtering criteria, the array
   *         will be of zero length.
   */
  private String[] getXMLFileNames( )
  {
    String uploadPath = FileSpec.catfile(new String[]
    { Collector.getOracleHome( ), UplinkPath.STATE_UPLOAD_PATH });
    File uploadDir = new File(uploadPath);

    String[] names = uploadDir.list(new XMLFileFilter( ));

    // File.list returns null when the directory is missing or unreadable, and that is treated as
    // "nothing to upload".
    return names != null ? names : new String[0];
  }

  /**
   * Move a collection state file to a new location.
   * 
   * @param fromCollection Temporary collection file.
   * @param lastUploadedCollection Last uploaded collection.
   */
  private void moveState(File fromCollection, File lastUploadedCollection)
  {
    // move the file
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    try
    {
      // Since we can't just copy a file, read/write to a new one.
      FileInputStream fis = new FileInputStream(fromCollection);
      bis = new BufferedInputStream(fis);

      FileOutputStream fos = new FileOutputStream(lastUploadedCollection);
      bos = new BufferedOutputStream(fos);

      int size = 8192;
      byte[] stateBytes = new byte[size];
      int len = 0;
      int offset = 0;

      // Reading stops at end of stream (-1). Each chunk is written from the start of the buffer.
      while ((len = bis.read(stateBytes)) > 0)
        bos.write(stateBytes, offset, len);

      // Both streams are closed before the delete below: a copy that fails to close keeps the
      // source, and an open stream can keep the source from being deleted on some platforms.
      bis.close( );
      bis = null;
      bos.close( );
      bos = null;

      // Deletion is retried after a GC in case an unreachable stream still holds the file. As a
      // last resort it is deferred to JVM exit.
      if (!fromCollection.delete( ))
      {
        // could not delete failed, try to help JVM out.
        System.gc( );

        // try again
        if (!fromCollection.delete( ))
        { // Still no luck, try to do this when the JVM exits.
          fromCollection.deleteOnExit( );
        }
      }
    }
    catch (FileNotFoundException fe)
    {
      if (!Collector.silentMode( ))
      {
        System.err.println("Unable to save collection uploaded collection state");
        System.err.println(fe.getMessage( ));
      }
    }
    catch (IOException ie)
    {
      if (s_log.isEnabledFor(Logger.DEBUG))
      {
        s_log.error(CollectorCmdMsgID.STATE_COPY_ERR, ie);
      }

      if (!Collector.silentMode( ))
      {
        System.err.println("Unable to save collection upload collection state.");
        System.err.println(ie.getMessage( ));
      }
    }
    finally
    {
      if (bos != null)
      {
        try
        {
          bos.close( );
        }
        catch (IOException ie)
        { // don't bother to report.
        }
      }
      if (bis != null)
      {
        try
        {
          bis.close( );
        }
        catch (IOException ie)
        { // don't bother to report.
        }
      }
    }
  }

  /**
   * Upload all collection XML files waiting in the upload directory to the content receiver.
   * 
   * @return The return code of the command. If no errors occur, the return code will be zero.
   * @exception CommandException
   */
  @Override
  public int processRequest( ) throws CommandException
  {
    try
    {
      // An authentication failure is reported as an upload failure before any file is read.
      preProcessRequest( );
    }
    catch (AuthenticationFailure ae)
    {
      throw new UploadCommandException("Unable to upload the collected configuration information.", ae);
    }

    File collection = null;

    // Only the XML files in the upload directory are uploaded.
    String[] sa = getXMLFileNames( );

    // There may be collection files that we where unable to upload
    // due to the fact that a network connection to the content
    // receiver could not be established or an error was encountered
    // attempting to upload the file. Attempt to send them now
    if (sa.length > 0)
    {
      // Connect only when at least one file is waiting, so an empty upload directory never touches
      // the network. Any UploadCommandException from here or from an upload ends the whole
      // command. Files not yet sent stay in place for the next run, and the temporary collection
      // state is not cleared.
      EndPoint e = connect(getLiveLinkServerAddress( ));

      for (int i = 0; i < sa.length; i++)
      {
        if (s_log.isEnabledFor(Logger.INFO)) s_log.info(CollectorCmdMsgID.UPLOADING_FILE,
                                                        new String[]
                                                        { sa[i] });
        collection = null;

        if ((collection = getCollectionFilePath(sa[i])) != null)
        {
          // The upload must succeed before the matching state file is promoted. A failed send
          // throws past replaceFullCollection, so the full collection for that file is never
          // replaced.
          uploadXMLFile(e, collection);
          replaceFullCollection(sa[i]);
        }
      }
    }

    TargetManager.getInstance( ).clearTemporaryCollectionState( );

    // Zero is returned only when every waiting file was sent, including when there was none.
    return 0;
  }

  /**
   * Replace the full collection file with the last collected file. This should only be done if we
   * successfully send the transient (changed data) to the LiveLink server.
   */
  private void replaceFullCollection(String collectedCollectionName)
  {
    String collectedName = "";
    String serName = "";
    String uploadSerName = "";

    // The name always holds ".xml" here because XMLFileFilter admitted it. For example,
    // "host1.xml" gives "host1", and both state paths then use "host1.ser".
    collectedName = collectedCollectionName.substring(0,
             collectedCollectionName.lastIndexOf(".xml"));
    File collectedColl = null;

    File fullColl = null;

    // Move saved collection to previous directory
    serName = new StringBuffer(collectedName).append(".ser").toString( );

    // The name of the collection used to replace the full collection.
    fullColl = new File(FileSpec.catfile(new String[]
    { Collector.getOracleHome( ), UplinkPath.STATE_PREVIOUS_PATH, serName }));

    uploadSerName = new StringBuffer(collectedName).append(".ser").toString( );

    // The file to move.
    collectedColl = new File(FileSpec.catfile(new String[]
    { Collector.getOracleHome( ), UplinkPath.STATE_UPLOAD_PATH, uploadSerName }));

    // Nothing is promoted when no saved state accompanies the uploaded XML file.
    if (collectedColl.exists( ))
    { // move to last uploaded collection.

      if (fullColl.exists( ))
      {
        if (!fullColl.delete( )) // get rid of old one.
        {
          // The file could not be deleted, The JVM may be hanging on to it.
          System.gc( );

          fullColl.delete( );
        }
      }

      // If the old full collection could not be deleted, moveState still overwrites it, because
      // FileOutputStream truncates an existing file.
      moveState(collectedColl, fullColl);
    }
  }

  @Override
  public String toString( )
  {
    // The command name doubles as its string form.
    return UploadCmd.COMMAND;
  }

  /**
   * Upload the given collection file and delete it afterwards.
   * 
   * @param endPoint Connection to the content receiver
   * @param sourceFile File that contains unsent configuration information
   * @throws UploadCommandException
   */
  private void uploadXMLFile(EndPoint endPoint, File sourceFile)
                             throws UploadCommandException
  {
    // Send the collection to LiveLink
    try
    {
      // The file is deleted only after a successful send, so a failed send leaves it for a later
      // retry. The file list for this run was read beforehand, so a deferred delete cannot cause a
      // second send now.
      endPoint.sendContent(sourceFile);

      // Delete the file
      if (!sourceFile.delete( ))
      {
        System.gc( );
        if (!sourceFile.delete( ))
        {
          sourceFile.deleteOnExit( );
        }
      }
    }
    catch (NetworkException ce)
    {
      throw new UploadCommandException("Error encountered attempting to upload to Oracle Configuration Manager content receiver", ce);
    }
  }
}
