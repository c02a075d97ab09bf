package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.sysman.ccr.collector.collectionMgr.UploadTags;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;

/*
 * This class defines a CMDB Class Type to CCR
 */
public class Instances
  implements UploadTags
{
  /**
   * Kept in insertion order; getInstances returns this list itself, so callers that change it
   * change this type.
   */
  private ArrayList m_instances           = new ArrayList();
  private String m_cmdbPackageName        = null;
  private String m_cmdbTypeName           = null;
  private String m_cmdbModelType          = null;
  private String m_listPackageName        = null;
  private String m_listTypeName           = null;
  private String m_metadataVer            = null;

  /**
   * Constructor
   */
  public Instances(String packageName, String typeName, String modelType, String metadataVer)
  {
    m_cmdbPackageName     = packageName;
    m_cmdbTypeName        = typeName;
    m_cmdbModelType       = modelType;
    m_metadataVer         = metadataVer;
  }

  /**
   * Add a new instance to this type...
   */
  public void addInstance(Instance instance)
  {
    if( instance == null ) return;
    m_instances.add(instance);
  }

  /**
   * Add a list of instances to the existing set
   */
  public void addInstances(ArrayList instances)
  {
    // Appends references in order, so both types share the same Instance objects; null is ignored.
    if( instances == null ) return;
    for(int i=0; i<instances.size(); i++ )
    {
      m_instances.add(instances.get(i));
    }
  }

  /**
   * Get the end tag for this instance type
   * @return  end tag
   */
  public String getInstanceTypeEnd()
  {
    // Closes the ROWSET opened by getInstanceTypeStart.
    return "</ROWSET>\n";
  }

  /**
   * Get the start tag for this instance type
   * @return  start tag
   */
  public String getInstanceTypeStart()
  {
    StringBuffer startTag = new StringBuffer();
    String hasLists = "FALSE";

    // The format call requires a field position; only the text appended to startTag is used.
    FieldPosition fp = new FieldPosition(1);
    // Argument order sets placeholder order: protocol version, "CMDB", metadata version, hasLists
    // (always FALSE), package, type, model.
    UploadTags.CMDB_BEGIN_ROWSET_FORMAT.format( new String[] { XMLUploadWriter.PROTOCOL_VERSION, "CMDB", m_metadataVer, hasLists, m_cmdbPackageName, m_cmdbTypeName, m_cmdbModelType}, startTag, fp );
    return startTag.toString();
  }

  /**
   * Access to list of instances for this type
   */
  public ArrayList getInstances()
  {
    return m_instances;
  }

  public String getKey( )
  {
    return new String(m_cmdbPackageName+m_cmdbTypeName+m_cmdbModelType);
  }
  /**
   * Access to modelType for this instance type
   */
  public String getModelType()
  {
    return m_cmdbModelType;
  }

  /**
   * Access to package name for this type
   */
  public String getPackageName()
  {
    return m_cmdbPackageName;
  }

  /**
   * Access to type name for this type
   */
  public String getTypeName()
  {
    return m_cmdbTypeName;
  }

/**
 * Function to take a list of ArrayLists of Instances type, and merge all identical cmdb types
 * (based on package+type+model) match. This function will return a flat ArrayList of Instances
 * objects
 */
  public static ArrayList mergeInstanceTypes(ArrayList typesList)
  {
    // The first Instances seen for each key is kept and absorbs the instances of later duplicates,
    // so input objects are modified. Output order is the order of first appearance.
    ArrayList finalList = new ArrayList();
    HashMap instanceTypes = new HashMap();

    for(int i=0; i<typesList.size(); i++)
    {
      ArrayList types = (ArrayList) typesList.get(i);

      for(int ii=0; ii<types.size(); ii++ )
      {
        Instances typeData = (Instances)types.get(ii);
        String key = typeData.getKey();

        Instances types2 = (Instances)instanceTypes.get(key);

        if( types2 == null )
        {
          instanceTypes.put(key, typeData);
          finalList.add(typeData);
        }
        else
        {
          types2.addInstances( typeData.getInstances());
        }
      }
    }
    return finalList;
  }
}
