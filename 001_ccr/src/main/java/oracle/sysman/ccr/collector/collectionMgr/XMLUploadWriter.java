package oracle.sysman.ccr.collector.collectionMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.CmdbInstanceDataParser;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.GUID;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instance;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instances;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.collector.targets.metadata.CCRMetadataVer;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.SAXException;

/**
 * XML Upload Writer writes the results of a CollectionResultList, keyed by
 * metric group, for a given collection and target instance as an XML upload file.
 * 
 */
public class XMLUploadWriter implements UploadTags	
{
  /**
   * Both constructors overwrite this through init, so the initializer value is never what gets
   * written.
   */
  private boolean m_bCollectorFiltered = true;
  // this is the file we will write to
  private File m_outputFile = null;


  // Collection results keyed by metric group
  private CollectionResultList m_resultMap = null;

  // The OutputStreamWriter that will used to write out to disk
  private OutputStreamWriter m_printWriter = null;

  private static final Logger s_log = Logger.getInstance(XMLUploadWriter.class);

  /**
   * Holds the SimpleDateFormat used in formatting the Date
   * associated with this collection.
   */
  private static SimpleDateFormat s_dateFormat
  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


  // Pattern for matching special chars
  private static String XMLPATTERN = "[&<>'\"]";
  private static RE m_xmlSpecialCharPattern = null;


  static
  {
    try
    {
      // Compiled once for all instances; a bad pattern here fails class initialization.
      m_xmlSpecialCharPattern  = new RE(XMLPATTERN);
    }
    catch (RESyntaxException rese)
    {
      // Thrown from the static initializer, so the first use of the class fails with
      // ExceptionInInitializerError.
      throw new RuntimeException(
          "Invalid regular expression, " + XMLPATTERN);
    }
  }

  /**
   * Protocol version for uploadagent
   */
  public static final String PROTOCOL_VERSION = CCRMetadataVer.getMetadataVer();

  /**
   * Cached emd URL
   */
  private static String m_emdUrl = null;


  /**
   * Date placeholder written instead of the collection date when generating a template
   */
  static final String DATE_VAR = "%DATE%";

  /**
   * Optional on_target qualifier whose value is written into the upload tag
   */
  private static final String ON_TARGET_QUALIFIER = "on_target";


  /**
   * "emdurl" qualifier overrides URL to be used
   */
  private static final String EMD_URL_QUALIFIER = "emdurl";


  /**
   * Hashmap associated with any long text field values
   */
  private HashMap m_longText = new HashMap();


  /**
   * ArrayList containing all the instances of CMDB data generated in this file
   */
  private ArrayList m_cmdbInstanceTypes = new ArrayList();


  /**
   * XMLUploadWriter constructor.  It creates the transport file object and a
   * stream writer.
   * 
   * @param strFileName
   *          The name of the upload file.
   * @param resultMap
   *          The collection result map.
   * @throws FileNotFoundException
   * @throws IOException
   */
  protected XMLUploadWriter(
      String strFileName,
      CollectionResultList resultMap)
  throws FileNotFoundException,
  IOException
  {

    init (
        strFileName,
        resultMap,
        false);

  }

  /**
   * XMLUploadWriter constructor.  It creates the transport file object and a
   * stream writer.
   * 
   * @param strFileName
   *          The name of the upload file.
   * @param resultMap
   *          The collection result map.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public XMLUploadWriter(
      String strFileName,
      CollectionResultList resultMap,
      boolean bCollectorFiltered)
  throws FileNotFoundException,
  IOException
  {
    init (
        strFileName,
        resultMap,
        bCollectorFiltered);
  }


  /**
   * Start for a row
   * 
   * 
   * @return A String containing <ROW>
   */  private String beginRow()
   {
     // The two-space indent matches the row fragments built elsewhere in this class.
     return "  <ROW>\n";
   }


  /**
   * Parse the CMDB instance data of a result and collect its instance types
   * 
   * @param cr              The collection result holding the instance data
   * @param metadataVersion The metadata version
   */
  private void collectCmdbInstanceData(CollectionResult cr, String metadataVersion) throws IOException, SAXException
  {
    // The instance data is the raw content of the metric value.
    String instanceData = cr.getCollectionResult().getValue().getContents();
    CmdbInstanceDataParser parser = new CmdbInstanceDataParser(instanceData, m_printWriter, metadataVersion);
    parser.parseInstanceData();
    // One type list per CMDB result; they are merged and written only after all metric groups, in
    // writeCmdbInstanceData.
    m_cmdbInstanceTypes.add(parser.getInstanceTypes());
  }




  /**
   * End for a row
   * 
   * 
   * @return A String containing </ROW>
   */
  private String endRow()
  {
    return "  </ROW>\n";
  }


  /**
   * End for a row set
   * 
   * 
   * @return A String containing </ROWSET>
   */
  private String endRowSet()
  {
    return "</ROWSET>\n";
  }



  /**
   * End for an upload
   * 
   * 
   * @return A String containing </UPLOAD>
   */
  private String endUpload()
  {
    return "</UPLOAD>\n";
  }


  /**
   * Format column name/value pairs.  Use CDATA tags if needed.
   * 
   * @param colName
   * @param strValue
   * @param sb
   * @param pos
   */
  private void formatColumnValue(String colName, String strValue, StringBuffer sb, FieldPosition pos)
  {
    // Values containing & < > ' or " go through the CDATA format instead of the plain row format.
    if (hasSpecialChars(strValue))
    {
      Object arguments[] = {colName, strValue};
      ROW_CDATA_FORMAT.format(arguments, sb, pos);
    } else
    {
      Object arguments[] = {colName, strValue};
      ROW_FORMAT.format(arguments, sb, pos);
    }

  }


  /**
   * Generate the XML for the annotation row
   * 
   * @param annotation    The annotation
   * @return              The string
   */
  private String getAnnotationRowset(String annotation)
  {
    StringBuffer sb = new StringBuffer();
    // format appends to sb; the position argument does not change the text produced.
    FieldPosition pos = new FieldPosition(1);


    sb.append("<ROWSET TABLE=\"MGMT_ECM_SNAPSHOT_ANNOTATION\">\n");
    sb.append("  <ROW>\n");

    Object arguments[] = {"ANNOTATION", annotation};
    MessageFormat mf = null;
    if (hasSpecialChars(annotation))
      mf = ROW_CDATA_FORMAT;
    else
      mf = ROW_FORMAT;
    mf.format(arguments, sb, pos);

    sb.append("  </ROW>\n");
    sb.append("</ROWSET>\n");

    if (s_log.isDebugEnabled())
    {
      StringBuffer strBuf = new StringBuffer("Writing annotation rowset for \"");
      strBuf.append(annotation);
      strBuf.append("\"");
      s_log.debug(strBuf.toString());
    }

    return sb.toString();
  }


  /**
   * Generate the XML for the metric row set 
   * 
   * @param metadataVersion
   * @param cr
   * @return              The string
   */
  private String getBeginMetricRowset(String metadataVersion, CollectionResult cr)
  {
    StringBuffer sb = new StringBuffer();
    TableDescriptor tableDesc = cr.getMetricTableDescriptor();
    String tableName = tableDesc.getTableName();
    // The rowset header carries the literal "TRUE" or "FALSE".
    String incrementalFlag = "FALSE";
    if (cr.isIncrementalMetric()) incrementalFlag = "TRUE";
    FieldPosition fpos = new FieldPosition(1);


    // CMDB configuration items keep the table name's case and add package, type and model type;
    // other tables are uppercased, e.g. "my_table" becomes "MY_TABLE".
    if (tableDesc.isCmdbConfigurationItem()) 
    {
      String pkgName = tableDesc.getCmdbPackageName();
      String cgyName = tableDesc.getCmdbTypeName();
      String cgyModelType = tableDesc.getCmdbModelType();

      Object arguments[] = {PROTOCOL_VERSION, tableName, metadataVersion, incrementalFlag, pkgName, cgyName, cgyModelType};
      CMDB_BEGIN_ROWSET_FORMAT.format(arguments, sb, fpos);       
      if (s_log.isDebugEnabled())
      {
        StringBuffer strBuf = new StringBuffer("Writing metricRowset for CMDB configuration item ");
        strBuf.append(pkgName);
        strBuf.append("/");
        strBuf.append(cgyName);
        strBuf.append("/");
        strBuf.append(cgyModelType);
        s_log.debug(strBuf.toString());
      }
    }
    else
    {
      Object arguments[] = {PROTOCOL_VERSION, tableName.toUpperCase(), metadataVersion, incrementalFlag};
      BEGIN_ROWSET_FORMAT.format(arguments, sb, fpos); 
      if (s_log.isDebugEnabled())
      {
        StringBuffer strBuf = new StringBuffer("Writing metricRowset for table ");
        strBuf.append(tableName.toUpperCase());
        s_log.debug(strBuf.toString());
      }
    }

    return sb.toString();
  }



  /**
   * Return the emd url.  In grid agent mode it comes from the collector
   * qualifier emdurl=<VALUE> or else from the agent config file.
   * Otherwise it is built from the host name.
   */
  private static String getEmdUrl()
  {
    // Cached in a static, so the first value found is used for the rest of the process, even if
    // the qualifier or config changes later.
    if (m_emdUrl != null) return m_emdUrl;
    if (UplinkPath.gridAgentMode())
    {
      CommandQualifier emdurl = Collector.getQualifier(EMD_URL_QUALIFIER);
      if (emdurl != null) 
      {
        m_emdUrl = emdurl.getQualifierValue();
        return m_emdUrl;
      }
      // A missing EMD_URL property leaves this null and falls through to the hostname URL.
      m_emdUrl = AgentConfig.getInstance().getProperties().getProperty("EMD_URL");
      if (m_emdUrl != null) return m_emdUrl;
    } 
    m_emdUrl = "http://" + Hostname.getHostname() + "/ccr";
    return m_emdUrl;
  }




  /**
   * Generate the target and associated info
   * 
   * @return The XML tag for the target.
   */
  private String getLiveLinkTargetMapping()
  {
    StringBuffer sb = new StringBuffer();

    FieldPosition pos = new FieldPosition(1);

    SecurityMgr sm = SecurityMgr.getInstance();

    String orgId = sm.getCustomerOrgId();
    // A missing or empty org id is written as "0".
    if (orgId == null || orgId.length() == 0)
      orgId = "0";

    Target target = m_resultMap.getTargetInstance();

    String targetGuid = "";
    String targetMachine = Hostname.getHostname();
    String rootPath = Collector.getOracleHome();

    // Proxy targets report the target's own host and home instead of the local hostname and Oracle
    // home.
    if (target.isProxyTarget())
    {
      targetMachine = target.getTargetHost();
      rootPath = target.getTargetHome();
    }

    // In disconnected mode the GUID is written as an empty string.
    if (!Collector.isDisconnected())
      targetGuid = target.getGUID();

    String from_table = "MGMT_TARGETS";

    // if running in agent mode write mapping to MGMT_CMDB_TARGETS
    if (UplinkPath.gridAgentMode()) from_table = "MGMT_CMDB_TARGETS";

    // Order must match the placeholder indexes of LIVELINK_MAPPING_FORMAT.
    Object arguments[] = {
        PROTOCOL_VERSION,
        from_table, targetGuid, 
        orgId, 
        targetMachine,
        target.getTargetName(),
        target.getTargetType(),
        rootPath,
        target.getTimeZone()};

    LIVELINK_MAPPING_FORMAT.format(arguments, sb, pos);

    if (s_log.isDebugEnabled())
    {
      StringBuffer strBuf = new StringBuffer("Writing targetMapping for (");
      strBuf.append(target.getTargetName());
      strBuf.append(", ");
      strBuf.append(target.getTargetType());
      strBuf.append(")");
      s_log.debug(strBuf.toString());
    }

    return sb.toString();
  }






  /**
   * Generate the upload preamble
   * 
   * @return The XML upload preamble
   */
  private String getUploadPreamble()
  {
    StringBuffer sb = new StringBuffer();
    StringBuffer proxyStr = new StringBuffer();

    FieldPosition pos = new FieldPosition(1);
    FieldPosition posAgent = new FieldPosition(1);

    Object arguments[] = null;


    String strDate = null;

    // In template mode the DATE_VAR placeholder is written, giving "%DATE% <time zone>" in the
    // upload tag.
    boolean templateMode = UplinkHomeConfig.getInstance().getProperty("generateTemplate", false);

    if (templateMode)
    {
      strDate = DATE_VAR;
    } else {
      Date date = m_resultMap.getCollectionTimestamp();
      strDate = s_dateFormat.format(date);
    }

    Target target = m_resultMap.getTargetInstance();

    String targetGuid = "";

    // For non-proxy targets proxyStr stays empty, so the last upload argument is "".
    if (target.isProxyTarget())
    {
      // Always "true" here, since this branch runs only for proxy targets.
      String isProxyTarget = new Boolean(target.isProxyTarget()).toString();
      String proxyTargetHost = target.getTargetHost();
      String proxyTargetHome = target.getTargetHome();

      Object proxyArgs[] = {isProxyTarget, proxyTargetHost, proxyTargetHome};

      PROXY_OPTIONAL_ATTRIBUTES.format(proxyArgs, proxyStr, pos);
    }


    // The target GUID stays empty when disconnected.
    if (!Collector.isDisconnected())
      targetGuid = target.getGUID();


    // "local" unless the on_target qualifier supplies a value.
    String on_target_value = "local";

    CommandQualifier qualifier = Collector.getQualifier(ON_TARGET_QUALIFIER);
    if (qualifier != null)
    {
      on_target_value = qualifier.getQualifierValue();
    }


    StringBuffer ts = new StringBuffer(strDate);
    ts.append(" ");
    ts.append(target.getTimeZone());
    String tsWithTZ = ts.toString();

    // Order must match the placeholder indexes of AGENT_UPLOAD_FORMAT.
    arguments = new Object[] {
        PROTOCOL_VERSION,
        getEmdUrl(), 
        tsWithTZ, 
        targetGuid,
        m_resultMap.getCollectionName(),
        new Boolean(m_bCollectorFiltered).toString(),
        on_target_value,
        proxyStr.toString()};



    AGENT_UPLOAD_FORMAT.format(arguments, sb, posAgent);

    if (s_log.isDebugEnabled())
    {
      StringBuffer strBuf = new StringBuffer("Writing upload tag for (");
      strBuf.append(target.getTargetName());
      strBuf.append(", ");
      strBuf.append(target.getTargetType());
      strBuf.append(") collection ");
      strBuf.append(m_resultMap.getCollectionName());
      s_log.debug(strBuf.toString());
    }

    return sb.toString();
  }


  /**
   * Checks a string for XML special characters
   * 
   * @return true if the string contains either & < > ' "     
   */
  public static boolean hasSpecialChars(String strData)
  {
    boolean bMatches = false;
    // The RE object is shared by all instances and threads, so matching is serialized on the class
    // lock.
    synchronized (XMLUploadWriter.class)
    {
      bMatches = m_xmlSpecialCharPattern.match(strData);
    }
    return bMatches;
  }



  /**
   * Init method.  Called by the constructors.
   * 
   * @param strFileName
   * @param resultMap
   * @param bCollectorFiltered
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void init(
      String strFileName,
      CollectionResultList resultMap,
      boolean bCollectorFiltered
  )
  throws FileNotFoundException,
  IOException
  {

    // Set up
    m_resultMap      = resultMap;
    m_bCollectorFiltered = bCollectorFiltered;

    openFile(strFileName);
  }

  /**
   * Opens the upload file
   * 
   * @param strFileName
   * @throws FileNotFoundException
   * @throws IOException
   */
  protected void openFile(String strFileName) 
  throws FileNotFoundException,
  IOException
  {
    m_outputFile = new File(strFileName);
    // Truncates any existing file of this name, and fails with FileNotFoundException if the
    // directory is missing.
    FileOutputStream fileOutputStream = new FileOutputStream(m_outputFile);
    BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
    // Output is UTF-8 and buffered; nothing is guaranteed on disk until write() closes the writer.
    m_printWriter = new OutputStreamWriter(out,"UTF-8");

  }


  /**
   * Generate a Date object from a String
   * 
   * @param dateStr   The date in the form, yyyy-MM-dd HH:mm:ss
   * @return The equivalent Date object
   */ 
  public static Date parseCollectionDate(String dateStr)
  {
    // Returns null instead of throwing when the text does not match the pattern.
    return (s_dateFormat.parse(dateStr, new ParsePosition(0)));
  }


  /**
   * The method that loops through all the CollectionResult objects
   * in the collection result and writes out the XML to disk.
   * @throws IOException 
   * @throws SAXException 
   */

  public void write() throws IOException, SAXException
  {
    try
    {
    // The order is preamble, target mapping, optional annotation, metric rowsets, CMDB instances,
    // long text, then the trailer.
    write(getUploadPreamble());       // Write the upload
    write(getLiveLinkTargetMapping());// Write TARGET
    if (Collector.qualifierSpecified("annotation"))
    {
      CommandQualifier annotationQual = Collector.getQualifier("annotation");
      String val = annotationQual.getQualifierValue();
      // A qualifier given without a value produces no annotation rowset.
      if (val != null)
        write(getAnnotationRowset(val));
    }


    String metadataVersion = m_resultMap.getMetadataVersion();



    // iterate over the metric groups
    Iterator iterCollections = m_resultMap.keySet ().iterator ();

    // loop through all collections in the result map
    CollectionResult cr = null;
    String strCollection = "";

    // HashMap iteration order is unspecified, so the order of rowsets in the file can vary.
    while (iterCollections.hasNext ())
    {
      strCollection = (String)iterCollections.next();

      // get the tag collection
      cr = m_resultMap.getResult(strCollection);
      if (cr.isCmdbFormat())
      {
        // CMDB results are not written here; their instance types are only gathered.
        collectCmdbInstanceData(cr, metadataVersion);// Write the data to the file
      } else {
        write(cr, metadataVersion);
      }
    }

    // Must run after the loop, since the loop fills m_cmdbInstanceTypes.
    writeCmdbInstanceData();

    // Must run after all metric rows, since those rows fill m_longText with the digests they
    // reference.
    writeLongText();

    write(endUpload()); // Write the upload trailer

    // close the file
    m_printWriter.close();
    }
    finally
    {
      // Also closes the file when a write or the parser throws; a close error then does not
      // hide the first one. After the close above this does nothing.
      try { m_printWriter.close(); } catch (IOException e) {}
    }
  }

  /**
   * Writes a string to disk
   * 
   * @param s The string to write
   */
  protected void write(
      String s) throws IOException
      {
    // Does not flush; data reaches disk only when write() closes the writer.
    m_printWriter.write(s, 0/*offset*/, s.length());
      }

  /**
   * Writes the metric data to disk
   * 
   * @param cr              The collection result to write
   * @param metadataVersion The metadata version
   * @throws IOException 
   */
  private void write(
      CollectionResult cr,
      String metadataVersion
  )
  throws IOException
  {
    String targetType = m_resultMap.getTargetInstance().getTargetType();
    String metricCollection = cr.getMetricCollectionName();
    TableDescriptor tableDesc = cr.getMetricTableDescriptor();
    Vector cols = tableDesc.getColDescs ();
    FieldPosition pos = new FieldPosition(1);
    MetricResult metricResult = cr.getCollectionResult();
    Vector rows = null;

    // A null result, null rows or zero rows produce no rowset at all, not even the begin and end
    // tags.
    if  (  metricResult == null
        || (rows = metricResult.getValueRows()) == null
        || rows.size() == 0)
    {
      if (s_log.isEnabledFor(Logger.DEBUG))
      {
        s_log.debug("No metric data found for metric " + cr.getMetricCollectionName());
      }
      return;
    }

    write(getBeginMetricRowset(metadataVersion, cr));

    StringBuffer sb = new StringBuffer();

    // Add all the rows to the string
    for (int rowCnt = 0; rowCnt < rows.size(); rowCnt++)
    {
      ValueRow row = (ValueRow) rows.get(rowCnt);
      sb.append(beginRow());

      // if this is a cmdb configuration item create an IVID for each row in the table
      if (tableDesc.isCmdbConfigurationItem()) 
      {
        // A fresh GUID per row on every write, so writing the same data twice gives different
        // IVIDs.
        Object arguments[] = {"IVID",GUID.generateGuid()};
        ROW_FORMAT.format(arguments, sb, pos);       
      } 

      // Add all the columns defined for these rows
      for (int colCnt = 0; colCnt < cols.size(); colCnt++)
      {
        ColumnDescriptor col = (ColumnDescriptor) cols.get(colCnt);

        String strColName = col.getColumnName();
        // Values are read by position, so row values must follow the order of the column
        // descriptors.
        String strValue = row.getValue(colCnt);

        // check if data collection disabled for this column
        // if so, don't write out any data
        StringBuffer sbMetriName = new StringBuffer();
        // Target type "Host", collection "CPU" and column "Speed" give the key
        // "ccr.metric.host.cpu.speed".
        sbMetriName.append("ccr.metric.");
        sbMetriName.append(targetType.toLowerCase());
        sbMetriName.append(".");
        sbMetriName.append(metricCollection.toLowerCase());
        sbMetriName.append(".");
        sbMetriName.append(strColName.toLowerCase());

        String fullMetric = sbMetriName.toString();

        if (TargetManager.m_disabledColumns.containsKey(fullMetric)) 
        {
          // A disabled column still gets an element, written as having no value.
          strValue = null;
        }



        if (!tableDesc.isCmdbConfigurationItem()) 
        {
          // Non-CMDB column names are uppercased; CMDB column names keep their case.
          strColName = strColName.toUpperCase();
        } 

        // Null and empty values are written the same way.
        if (strValue == null || strValue.length() == 0)
        {
          Object arguments[] = {strColName};
          ROW_NOVALUE_FORMAT.format(arguments, sb, pos);
        }
        else
        {
          if (col.isLongText())
          {
            String strHash = null;
            try
            {
              // The long value is replaced by its digest; each distinct value is stored once and
              // written in the long text rowset, even when repeated across rows or groups.
              strHash = Utils.getDigest(strValue);
              if (!m_longText.containsKey(strHash))
              {
                m_longText.put(strHash, strValue);
              }
              Object arguments[] = {strColName, strHash};
              ROW_FORMAT.format(arguments, sb, pos);
            } catch (NoSuchAlgorithmException e)
            {
              // If no digest can be computed, the value is written inline instead.
              formatColumnValue(strColName, strValue, sb, pos);
            } catch (DigestException e)
            {
              formatColumnValue(strColName, strValue, sb, pos);
            }
          } else
          {
            formatColumnValue(strColName, strValue, sb, pos);
          }
        }
      }

      sb.append(endRow());
    }

    // Write the data
    write(sb.toString());

    // Write the trailer to the row set
    write(endRowSet());
  }


  /**
   * Writes out all the collected CMDB instances, grouped by instance type.
   * 
   * @throws IOException
   */
  private void writeCmdbInstanceData() 
  throws IOException
  {
    ArrayList mergedInstanceTypes = Instances.mergeInstanceTypes(m_cmdbInstanceTypes);
    for (int j=0; j<mergedInstanceTypes.size(); j++)
    {
      Instances is = (Instances)mergedInstanceTypes.get(j);
      ArrayList ins = is.getInstances();
      // A type with a null instance list writes nothing, while an empty list still writes its
      // start and end tags.
      if (ins != null)
      {
        write(is.getInstanceTypeStart());
        for (int i=0; i<ins.size(); i++)
        {
          write(((Instance)ins.get(i)).generateUploadXml());
        }
        write(is.getInstanceTypeEnd());
      }
    }
  }



  /**
   * Writes out all the long text fields.
   * 
   * @throws IOException
   */
  private void writeLongText()
  throws IOException
  {
    // No long text rowset is written when no column needed one.
    if (m_longText.size() == 0) return;


    StringBuffer sb = new StringBuffer();
    FieldPosition pos = new FieldPosition(1);

    Object arguments[] = {PROTOCOL_VERSION};

    LONG_TEXT_ROWSET_HDR.format(arguments, sb, pos);

    Iterator iterMap = m_longText.keySet ().iterator ();

    while (iterMap.hasNext ())
    {
      String hash = (String)iterMap.next ();
      String value = (String)m_longText.get(hash);

      // Each row pairs the DIGEST referenced by metric rows with the full value under PREFIX.
      sb.append("  <ROW>\n");

      Object arguments1[] = {"DIGEST", hash};
      ROW_FORMAT.format(arguments1, sb, pos);

      Object arguments2[] = {"PREFIX", value};
      MessageFormat mf = null;
      if (hasSpecialChars(value))
        mf = ROW_CDATA_FORMAT;
      else
        mf = ROW_FORMAT;
      mf.format(arguments2, sb, pos);

      sb.append("  </ROW>\n");
    }

    sb.append("</ROWSET>\n");

    write(sb.toString());
  }				   	  

}
