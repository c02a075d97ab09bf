package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.util.FileSpec;

/**
 * CollectionResultList represents collection results for a given target
 * 
 */
public class CollectionResultList  extends HashMap implements Serializable
{
  /**
   * Fixed so that .ser files written by deflate stay readable by inflate; changing it makes
   * existing files fail to deserialize.
   */
  private static final long serialVersionUID = 6954432059154414353L;
  private Target   m_targetInstance    = null;
  private String   m_strCollectionName = null;
  private String   m_strMetadataVersion = null;
  /**
   * Serialized with the list, so an inflated list keeps its collection time.
   */
  private Date     m_dateCollection  = new Date();
  private static final String SERIALIZED_EXTENSION = ".ser";


  /**
   * Holds the SimpleDateFormat used in formatting the Date
   * associated with this collection.
   */
  private final transient static SimpleDateFormat s_dateFormat = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");

  
  /**
   * CollectionResultList constructor
   * 
   * @param targetInstance
   *          Target instance collection results are associated with
   * @param strCollectionName
   *          The collection name
   * @param strMetadataVersion
   *          The metadata version of the metrics
   */
  public CollectionResultList(
      Target targetInstance,
      String strCollectionName,
      String strMetadataVersion)
  {
    // The collection timestamp defaults to when this list was constructed, not when it is written.
    m_targetInstance    = targetInstance;
    m_strCollectionName = strCollectionName;
    m_strMetadataVersion = strMetadataVersion;
  }


  /**
   * deflate this object to an object file, using java serialization
   * 
   * @param strDirectory directory in which the file is to be created
   * @throws IOException when the file cannot be written whole
   */
  public void deflate(
      String strDirectory) throws IOException
  {
    FileOutputStream     fileOutputStream = null;
    // Same name as getSerializedObjectFilename, so a caller can rebuild the path to pass to
    // inflate.
    String  strFullPath = FileSpec.catfile(new String[] {strDirectory, getSerializedObjectFilename(m_targetInstance, m_strCollectionName)});
    File file = new File(strFullPath);

    try
    {
      fileOutputStream = new FileOutputStream(file);

      ObjectOutputStream objectOutputStream
      = new ObjectOutputStream(fileOutputStream);
      // Writes the map entries and the target too; any IOException, including an unserializable
      // entry, reaches the caller.
      objectOutputStream.writeObject(this);
      objectOutputStream.close();
    }
    finally
    {
      if (fileOutputStream != null )
      {
        // Close errors are ignored here: the object stream was closed above unless writing failed.
        try  { fileOutputStream.close(); } catch (IOException ex)  {}
      }
    }

  }


  /**
   * Returns the collection name
   *
   * @return  The collection name
   */
  public String getCollectionName()
  {
    return m_strCollectionName;
  }


  /**
   * Returns the collection timestamp with timezone
   *
   * @return      a string of the form yyyy-mm-dd hh:mm:ss TZ
   */
  public String getCollectionTSwTZ()
  {
    // Example shape: "yyyy-MM-dd HH:mm:ss" output, then a space and the target's time zone string.
    String sTime = s_dateFormat.format(getCollectionTimestamp());
    StringBuffer sbBuffer = new StringBuffer(sTime);
    sbBuffer.append(" ");
    sbBuffer.append(m_targetInstance.getTimeZone());
    return sbBuffer.toString();
  }


  /**
   * Returns the collection timestamp
   *
   * @return  the collection timestamp
   */
  public Date getCollectionTimestamp()
  {
    // A target-level override takes precedence over the construction time.
    Date date = m_targetInstance.getCollectionTimestampOverride();
    if (date == null)
    {
      date = m_dateCollection;
    }
    return date;
  }



  /**
   * Return the metadata version (release) of these metrics
   *
   * @return metadata version as a string
   */
  public String getMetadataVersion()
  {
    return m_strMetadataVersion;
  }


  /**
   * Returns the base filename associated with this collection.
   * This filename can be used to serialize the collection results or
   * to write XML.
   *
   * @return  The base filename associated with this collection
   */
  public String getObjectBaseFilename()
  {
    return getObjectBaseFilename(m_targetInstance, m_strCollectionName );
  }


  /**
   * Returns the object file base filename associated with a given target
   * and collection name, of the form GUID-collection.
   * This filename can be used to serialize the collection results or
   * to write XML.
   *
   * @param targetInstance    owning target
   * @param strCollectionName name of collection associated with result
   * @return                  The base filename associated with this collection
   */
  public static String getObjectBaseFilename(
      Target targetInstance,
      String strCollectionName)
  {
    // For a GUID "G1" and collection "hw" this gives "G1-hw"; the serialized file is then
    // "G1-hw.ser".
    StringBuffer sb = new StringBuffer(targetInstance.getGUID());
    sb.append("-");
    sb.append(strCollectionName);
    return sb.toString();
  }


  /**
   * getResult returns the collection result object for a given metric group
   * 
   * @param strMetricGroup
   *          String metric group name
   * @return result object for this metric group
   */
  public CollectionResult getResult(
      String strMetricGroup)
  {
    // Returns null for an unknown metric group.
    return (CollectionResult) this.get(strMetricGroup);
  }




  /**
   * Returns the static filename associated with this collection.
   * This filename will be used to serialize the collection results.
   *
   * @param targetInstance    owning target
   * @param strCollectionName name of collection associated with result
   * @return                  The filename to be used to serialize the collection
   */
  public static String getSerializedObjectFilename(
      Target targetInstance,
      String strCollectionName)
  {
    StringBuffer sbFilename = new StringBuffer(getObjectBaseFilename(targetInstance, strCollectionName));
    sbFilename.append(SERIALIZED_EXTENSION);
    return sbFilename.toString();
  }



  /**
   * Returns the target instance associated with this Collection
   *
   * @return      the target instance object
   */
  public Target getTargetInstance()
  {
    return m_targetInstance;
  }



  /**
   * Reads a serialized version of this object from the given file
   *
   * @param strCollectionResultFilename    (full path) filename of the serialized object
   * @return object corresponding to the serialized one
   */
  public static CollectionResultList inflate(String strCollectionResultFilename) throws FileNotFoundException, IOException, ClassNotFoundException
  {
    FileInputStream fileInputStream = null;
    CollectionResultList collectionResultListObject = null;

    try
    {
      File file = new File(strCollectionResultFilename);
      fileInputStream = new FileInputStream(file);

      ObjectInputStream objectInputStream
      = new ObjectInputStream(fileInputStream);
      // A file holding another type fails this cast with ClassCastException, which is not caught.
      collectionResultListObject = (CollectionResultList)objectInputStream.readObject();
    }

    catch (StreamCorruptedException e1)
    {
      // A bad stream header or corrupt data ends up here and the method returns null;
      // FileNotFound, other IOExceptions and ClassNotFound reach the caller.
      e1.printStackTrace();
    }
    catch (OptionalDataException e2)
    {
      e2.printStackTrace();
    }
    finally
    {
      if (fileInputStream != null )
      {
        try  { fileInputStream.close(); } catch (IOException ex)  {}
      }
    }

    // Callers must handle null, returned when the stream was corrupt or held optional data.
    return collectionResultListObject;
  }



}
