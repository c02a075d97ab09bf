package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.CollectCommandException;
import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.fetchlets.FetchletException;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * The class manages the configuration collections. It collects the configuration
 * metric data of the targets and persists it in the state directories for review
 * and for uploading. It also clears the files left in these directories.
 */
public class CollectionMgr
{
	private static CollectionMgr s_instance = null;
	/**
	 * Maps a target type to its CollectionList. Only types with a non-empty list get an entry,
	 * filled by processCollections.
	 */
	private HashMap m_hashConfigCollectionList = null;

  // Member variables related to logging
  private Logger			m_log = Logger.getInstance (CollectionMgr.class);
  private MessageBundle m_bundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.collectionMgr.CollectionMgr");

	// Static variables used by the class
	private static String s_strUploadPath = FileSpec.catfile(new String[]
		{ AgentConfig.getRootStateDir() , UplinkPath.STATE_UPLOAD_PATH });

  private static SimpleDateFormat m_dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
  private static final String UPLOADFILE_QUALIFIER = "uploadfile";	// -uploadfile qualifier for grid agent mode
  private String	m_uploadFile = null; // upload file to populate with collections
  /**
   * Reset to 1 at the start of each grid agent run. It is bumped once per collection written for
   * upload.
   */
  private int   m_uploadFileCounter = 1; // suffix counter for creating multiple upload files

  private static final String TARGET_COLLECTION_QUALIFIER = "collection"; // -collection qualifier
	private static final String TARGET_COLLECTION_QUALIFIER_USAGE =
		"\nUsage: -collection=<target_name>,<target_type>[,<collection>]";
  private static final int TARGET_COLLECTION_MIN_ARGS = 2;
  private static final int TARGET_COLLECTION_MAX_ARGS = 3;
  private static final int TARGET_COLLECTION_TARGET_NAME = 0;
  private static final int TARGET_COLLECTION_TARGET_TYPE = 1;
  private static final int TARGET_COLLECTION_COLLECTION_ITEM = 2;
  private boolean m_bCollectionQualifierParsed = false;
	private Target  m_collectionTarget = null;
  private String  m_collectionTargetName = null;
  private String  m_collectionTargetType = null;
  private String  m_collectionItem = null;

	private static String COLLECTION_SPLIT_PATTERN = ",";
  private static RE m_collectionSplitPattern = null;
  static
	{
		try {
    	m_collectionSplitPattern = new RE(COLLECTION_SPLIT_PATTERN);
		}
		catch (RESyntaxException e)
		{
			// A failure here makes the class unusable, since it happens during class
			// initialization.
			throw new RuntimeException ("Invalid regular expression, " + COLLECTION_SPLIT_PATTERN);
		}
	}

	/**
   * Constructor for the class
   */
	private CollectionMgr()
	{
		m_hashConfigCollectionList = new HashMap();
	}

	/**
   * clears the review files created during the collection. It does this
   * by removing all files with a .xml or .ser extension
   */
	public void clearCollectionReviewFiles()
	{
		String dir = FileSpec.catfile(new String []
			{ AgentConfig.getRootStateDir(), UplinkPath.STATE_REVIEW_PATH });
    // Only names whose last extension is exactly ".xml" or ".ser" are removed. Delete failures are
    // ignored.
    String files[] = new File(dir).list(new CollectionFileFilter());
		for (int i = 0; i < files.length; ++i)
			(new File(FileSpec.catfile(new String[] {dir, files[i]}))).delete();
	}


	/**
   * Clears the state information files created during the collection. It does this
   * by removing all the files with a .ser extension.
   */
  public void clearCollectionState()
	{
		String dir = FileSpec.catfile(new String []
			{ AgentConfig.getRootStateDir(), UplinkPath.STATE_PREVIOUS_PATH });
    // Only ".ser" files are removed from the previous-run directory, so the next collection has no
    // reference state and sends everything.
    String files[] = new File(dir).list(new CollectionStateFilter());
		for (int i = 0; i < files.length; ++i)
			(new File(FileSpec.catfile(new String[] {dir, files[i]}))).delete();
	}


	/**
   * Removes all the collections present in the upload directory. It does
   * this by removing all files in the upload directory that end in .xml or .ser.
   */
	public void clearCollectionUpload()
	{
		String dir = FileSpec.catfile(new String[]
			{AgentConfig.getRootStateDir(), UplinkPath.STATE_UPLOAD_PATH});
    String files[] = new File(dir).list(new CollectionFileFilter());
		for (int i = 0; i < files.length; ++i)
			(new File(FileSpec.catfile(new String[] {dir, files[i]}))).delete();
	}


  /**
   * Writes the XML terminator for the activeTarget map being generated
   * and closes the file.
   */
  private void closeTargetMap (PrintWriter pw)
  {
    try
    {
      if (pw != null)
      {
        pw.println ("</Targets>");
      }
    }
    finally
    {
      if (pw != null)
        pw.close();
    }
  }


	/**
   * Collect all config collection data associated with the targets present in
   * our TargetMetadata class.
   *
   * @exception CommandException
   *              Thrown if an error is encountered while collecting the data
   */
  public void collectConfigMetricData()
    throws CommandException, FetchletException
  {
    TargetManager dataMgr = TargetManager.getInstance();
    String targetTypes[] = null;

    // Get a specific collection target and type
    String collectionTargetType = getCollectionTargetType();
    // With -collection, only the named target's type is visited. The per-type method then narrows
    // that to the single named target.
    if (collectionTargetType != null)
    {
      targetTypes = new String[1];
      targetTypes[0] = collectionTargetType;
    }
    else
      targetTypes = dataMgr.getTargetTypes();

		// In a Grid Agent installation, get all metrics and write to upload dir
	  // Otherwise, open up the target Map for non-Grid Agent installations
		PrintWriter pw = null;
		// pw stays null in grid agent mode. Everything that writes to the map must only run
		// outside that mode.
		if (!UplinkPath.gridAgentMode())
	    pw = openTargetMap ();

		try
		{
			if (UplinkPath.gridAgentMode())
			{
				// -uploadfile qualifier is mandatory for Grid Agent installation but is optional for non-Grid Agent
				// installation
				CommandQualifier uploadFileQualifier = Collector.getQualifier(UPLOADFILE_QUALIFIER);
				// The upload file name is required here because grid agent mode has no upload
				// directory path to derive names from.
				if (uploadFileQualifier == null)
						throw new CommandException
							("Mandatory qualifier -" + UPLOADFILE_QUALIFIER + " missing for Grid Agent installation");
					m_uploadFile = uploadFileQualifier.getQualifierValue();
					m_uploadFileCounter = 1;
			}

			for (int i=0; i < targetTypes.length; ++i)
			{
				String targetType = targetTypes[i];
				TargetMetadata tmd = dataMgr.getTargetMetadata (targetType);

				// Determine if we should attempt to collect config metric data
        // for this target type.
        CollectionList defaultCollection = (CollectionList) m_hashConfigCollectionList.get (targetType);
        // A type is skipped unless processCollections found a non-empty collection list for it and
        // its metadata supports config metrics. processCollections must therefore run first, or
        // nothing is collected.
        if (defaultCollection != null && tmd != null  && tmd.supportsConfigMetrics())
				{
					collectConfigMetricData (targetType, pw);
        }
			}
		}
		finally
    {
      // Runs even when collection throws, so the map gets its closing tag and is closed. A null
      // writer is ignored.
      closeTargetMap (pw);
    }
  }

	/**
   * Collect config metric data for the enabled targets of the target type specified,
   * or for the target given by the -collection qualifier.
   *
   * @param String Target type with which to get our config metrics for.
   * @param PrintWriter
   *          Print writer used to write out the collection information
   *
   * @exception CommandException
   *              Thrown if an error is encountered while collecting the data
   */
  private void collectConfigMetricData(String targetType, PrintWriter pw)
    throws CommandException, FetchletException
  {
    TargetManager dataMgr = TargetManager.getInstance();
    Target[] targetInstance = null;

    // Get a specific collection target and type
    Target collectionTarget = getCollectionTarget();
    // This replaces every instance of the type. It is only reached for the qualifier's own type,
    // because the caller narrowed the type list to that one.
    if (collectionTarget != null)
    {
      targetInstance = new Target[1];
      targetInstance[0] = collectionTarget;
    }
    else
      targetInstance = dataMgr.getTargetInstances (targetType);

    try
    {
      // With each target instance, invoke the metrics we are interested in
      for (int j=0; j < targetInstance.length; ++j)
      {
        Target target = targetInstance[j];
        // Only collect metric data for targets that are enabled
        if (!target.isDisabled ())
        {
          collectConfigMetricData (target, pw);
        }
      }
    }
    catch (org.xml.sax.SAXException e) {
      throw new CommandException ("Unable to collect metric data", e);
    }
	}


	/**
   * Collects the configuration metric data of every collection configured for
   * the type of the target, and persists each collection for review and upload.
   *
   * @param Target  Target instance for which our metrics are being collected on
   * @param PrintWriter
   *          Print writer used to write out the collection information
   */
  private void collectConfigMetricData (Target target, PrintWriter pw)
    throws CollectCommandException, org.xml.sax.SAXException, FetchletException
  {
    String targetType = target.getTargetType();
    TargetManager dataMgr = TargetManager.getInstance();
    TargetMetadata tmd = dataMgr.getTargetMetadata (targetType);

    // Dynamic properties are evaluated before any metric is looked up or collected, since both
    // take the target.
    target.evaluateDynProps (tmd.getDynProps ());
    // Look up all metric collections associated with this target type
    CollectionList collectionList = getCollectionList (target.getTargetType());
    Iterator iter = collectionList.iterator();
    while (iter.hasNext())
    {
      Collection collection = (Collection) iter.next();
      CollectionResultList collectionResultList = new CollectionResultList (target,
        collection.getCollectionName(), tmd.getMetadataVersion());

			Vector v = collection.getMetrics ();
			Iterator metricIter = v.iterator();
      while (metricIter.hasNext())
      {
				String metricName = (String) metricIter.next();
				Metric metric = tmd.getMetric (metricName, target);
        if (metric != null)
        {
          if (m_log.isEnabledFor(Logger.INFO))
            m_log.info (CollectionMgrMsgID.PROCESSING_METRIC,
							new String[] {metricName, target.getTargetName(), target.getTargetType()});

					MetricResult rows = null;
          try
          {
            rows = metric.collect (target);
						CollectionResult collectionResult = new CollectionResult (metricName,
							metric.isIncremental(), metric.isCmdbFormat(), metric.getTblDesc(), rows);
						collectionResultList.put (metricName, collectionResult);
          }
          catch (FetchletException e)
          {
            CollectCommandException ce = new CollectCommandException
							("Error in processing " + metric.getMetricId() + " metric collection for " +
                target.getTargetName(), e);

						// For fatal errors
						if (Collector.failOnError ())
	            throw ce;

						// For non-fatal errors
						Collector.logExceptionChainToStderr (ce);
          }
        }
				else
				if (!collection.getCollectionName().equals (metricName))
				{
					m_log.debug (m_bundle.getMessage (CollectionMgrMsgID.COLLECTION_METADATA_MISMATCH, false,
						new String[] {collection.getCollectionName(), targetType, metricName}));
				}
      }

			// Write out the results for review and also put them up for upload
			if (!UplinkPath.gridAgentMode())
	      persistReviewFile (collectionResultList, pw);

      persistCollectionForUpload (collectionResultList);
    }
  }


  /**
   * Filter out rows from the collected information that have not changed
   * from our previous collection.
   *
   * @param CollectionResultList Collection list containing the collection results.
   *
   * @return boolean Indicating if we should send down this collection information
   */
  private boolean filterCollection (CollectionResultList cl)
  {
    // The previous state is read from the previous-run directory, while this run's state is
    // written to the upload directory.
    String serializedObjectFileName =
      CollectionResultList.getSerializedObjectFilename (cl.getTargetInstance(), cl.getCollectionName());
    String path = FileSpec.catfile(new String[]
			{AgentConfig.getRootStateDir(), UplinkPath.STATE_PREVIOUS_PATH, serializedObjectFileName });

    try
    {
      ArrayList alDelete = new ArrayList ();

      // Attempt to read in the previous collection information file
      CollectionResultList previousCL = CollectionResultList.inflate (path);

      // Make sure the metadata version number is the same. If not, there is
			// nothing we can filter out
      if (!previousCL.getMetadataVersion().equals (cl.getMetadataVersion()))
        return false;

      // Look through all the results in the new collection
			Set metricSet = cl.keySet();
      Iterator iter = metricSet.iterator();
      while (iter.hasNext())
      {
        String metricName = (String) iter.next();

        // Determine if data from the same metric has been collected
        // previously
        CollectionResult newCollectionResult = cl.getResult (metricName);
        CollectionResult oldCollectionResult = null;
        if ((oldCollectionResult = previousCL.getResult (metricName)) != null)
        {
          // If the results are now the same, then we don't care
          // much anymore.
          if (newCollectionResult.equals (oldCollectionResult))
					{
						alDelete.add(metricName);
						continue;
					}

          // If this is an incremental metric, we need to find out if
          // we even need to send down all of the data. If not, then
          // trim the data.
          if (newCollectionResult.isIncrementalMetric())
            newCollectionResult.diffRows (oldCollectionResult);
        }
      }

			// remove matching collection results. Note we need to do this outside the iterator because
			// hashmap.remove() does not like us modifying the hashmap keyset
			for (int i=0; i < alDelete.size(); ++i)
			{
				String metricName = (String) alDelete.get(i);
				cl.remove(metricName);
			}
      return true;
    }
    catch (FileNotFoundException e)
    {
      // If we cannot find a file, we have no point of reference. We will
      // send down everything.
			if (m_log.isEnabledFor(Logger.DEBUG))
			{
				Target target = cl.getTargetInstance();
				m_log.debug ("Previous state file (" + path + ") does not exist for target (" +
					target.getTargetName() + "," + target.getTargetType() + ") and collection (" +
					cl.getCollectionName() + ")");
			}
      // A missing previous file, an unreadable one, or one whose classes can no longer be loaded
      // all leave cl untouched and return false.
      return false;
    }
    catch (IOException e)
    {
			if (m_log.isEnabledFor(Logger.WARN))
			{
				Target target = cl.getTargetInstance();
	      m_log.warn (CollectionMgrMsgID.COLLECTION_INFLATION_ERR,
					new String [] {target.getTargetName(), target.getTargetType(), cl.getCollectionName()});
			}
      return false;
    }
    catch (ClassNotFoundException e)
    {
      // If we can't recreate the object, then we have nothing on which
      // to perform a comparison.
			if (m_log.isEnabledFor(Logger.DEBUG))
			{
				Target target = cl.getTargetInstance();
				m_log.debug("unable to re-instantiate the previous state file (" + path +
					") for target (" + target.getTargetName() + "," + target.getTargetType() +
					") and collection (" + cl.getCollectionName() + ")");
			}
      return false;
    }
  }

  /** 
   * Get the collection item specified by the -collection qualifier
   *  @return String The collection item specified by the -collection qualifier
   */
  public String getCollectionItem() throws CommandException
  {
    parseCollectionQualifier();
    return m_collectionItem;
  }

	/**
   * Return the collection list associated with the target type specified.
   *
   * @param String Target type to look up the collection list with.
   *
   * @return CollectionList List of collection lists associated with the specified target type.
   */
	private CollectionList getCollectionList (String strTargetType)
	{
		return (CollectionList) m_hashConfigCollectionList.get(strTargetType);
	}

	/** 
   * Get the collection target instance specified by the -collection qualifier
   * @return Target The collection target instance specified by the -collection qualifier
   * @throws CommandException Exception if the -collection qualifier cannot be parsed
   */
  private Target getCollectionTarget() throws CommandException
  {
    parseCollectionQualifier();
    return m_collectionTarget;
  }
 
  /** 
   * Get the collection target name specified by the -collection qualifier
   * @return String The collection target name specified by the -collection qualifier
   * @throws CommandException Exception if the -collection qualifier cannot be parsed
   */
  private String getCollectionTargetName() throws CommandException
  {
    parseCollectionQualifier();
    return m_collectionTargetName;
  }

  /** 
   * Get the collection target type specified by the -collection qualifier
   * @return String The collection target type specified by the -collection qualifier
   */
  public String getCollectionTargetType() throws CommandException
  {
    parseCollectionQualifier();
    return m_collectionTargetType;
  }  

	/**
   * Retrieve from the list of XML files for the metric collections, all of the collections
   * that are supposed to be run for a given target type.
   *
   * @param String Target type for which to find the collection lists
   *
   * @return CollectionList List of collection items to be run for the target type specified
   *
   * @exception SAXException
   *              Thrown if an error is encountered while reading in the collection
   *              lists.
   */
	private CollectionList getConfigCollections(String targetType)
    throws org.xml.sax.SAXException
  {
    CollectionList list = null;

    try
    {
      // A missing collection file and an empty list both yield null, so the type gets no entry in
      // the map and is never collected.
      list = new CollectionList(targetType);

      // If the list contains nothing, then we should set the list to null.
      if (list.size() == 0)
        list = null;
    }
    catch (FileNotFoundException e)
    {
      list = null;
    }
    return list;
  }

	/**
   * Returns the singleton instance of the class.
   *
   * @return CollectionMgr
   *           Instance of the CollectionMgr class
   */
  public static CollectionMgr getInstance()
  {
		// Creation is guarded by the class lock, so only one instance is made.
		if (s_instance == null)
		{
			synchronized (CollectionMgr.class)
			{
				if (s_instance == null)
				{
					s_instance = new CollectionMgr();
				}
			}
		}
		return s_instance;
  }

  /**
   * Opens the targetMap file and writes the head part of the
   * XML document.
   *
   * @return PrintWriter
   *           Print writer pointing to the target map file.
   *
   * @exception CollectCommandException
   *              Thrown if an error is encountered while opening the
   *              file for writing.
   */
  private PrintWriter openTargetMap ()
    throws CollectCommandException
  {
    File f = new File (FileSpec.catfile(new String[]
			{AgentConfig.getRootStateDir(), UplinkPath.STATE_REVIEW_PATH, "targetMap.xml"}));
    PrintWriter pw = null;

    try
    {
      FileOutputStream fos = new FileOutputStream (f);
      pw = new PrintWriter (fos);
      // The stylesheet path is relative to the review directory where the map is written.
      pw.println ("<?xml-stylesheet type=\"text/xsl\" href=\"../../admin/xsl/preview_targets.xsl\"?>");
      // Opening the file truncates any map left from an earlier run.
      pw.println ("<Targets collection_time=\"" + m_dateFormat.format(new Date()) + "\" host_name=\"" +
        Hostname.getHostname() + "\">");
    }
    catch (FileNotFoundException e)
    {
      throw new CollectCommandException ("Unable to open target Map", e);
    }
    catch (IOException e)
    {
      throw new CollectCommandException ("Unable to write to targetMap file", e);
    }
    return pw;
  }

  /**
   * Extracts the collection target instance, name, type, and item
	 * specified by the -collection qualifier
	 * @throws CommandException Exception thrown when any errors occur parsing the -collection qualifier
   */
  private void parseCollectionQualifier() throws CommandException
  {
    // The flag is set before parsing, so the qualifier is read at most once per instance. If
    // parsing throws, later calls return at once and see whatever fields were set before the
    // failure.
    if (m_bCollectionQualifierParsed) return;  // only parse once
    m_bCollectionQualifierParsed = true;

    if (Collector.qualifierSpecified (TARGET_COLLECTION_QUALIFIER))
    {
      // Retrieve the collection qualifier specified by the user
      CommandQualifier collectionQualifier = Collector.getQualifier (TARGET_COLLECTION_QUALIFIER);

      // If no qualifier specified or no qualifier value given, return target null
      if (collectionQualifier == null) return;
      String collectionQualifierValue = collectionQualifier.getQualifierValue();
      if (collectionQualifierValue == null) return;

      // Split the qualifier value into the target name, type and optional collection item
		  String[] targetInfo = m_collectionSplitPattern.split(collectionQualifierValue);

		  // We need at least two arguments. Anymore than three arguments is not allowed.
		  if ((targetInfo.length < TARGET_COLLECTION_MIN_ARGS) ||
				  (targetInfo.length > TARGET_COLLECTION_MAX_ARGS) ||
				  targetInfo[TARGET_COLLECTION_TARGET_NAME] == null || // must have at least 2 args
				  targetInfo[TARGET_COLLECTION_TARGET_TYPE] == null)
      {
        throw new CommandException ("Error parsing -" + TARGET_COLLECTION_QUALIFIER + "=" +
            collectionQualifierValue + TARGET_COLLECTION_QUALIFIER_USAGE);
      }

      // Create the collection target instance
      m_collectionTargetName = targetInfo[TARGET_COLLECTION_TARGET_NAME].trim();
      m_collectionTargetType = targetInfo[TARGET_COLLECTION_TARGET_TYPE].trim();
      if (targetInfo.length == TARGET_COLLECTION_MAX_ARGS &&
			    targetInfo[TARGET_COLLECTION_COLLECTION_ITEM] != null)
      {
        m_collectionItem = targetInfo[TARGET_COLLECTION_COLLECTION_ITEM].trim();
      }
      // The target is looked up only on the local host name and the collector's Oracle home. A
      // target from another host or home is reported as unknown.
      Vector targetKey = Target.getTargetKey (Hostname.getHostname(), Collector.getOracleHome(),
        m_collectionTargetType, m_collectionTargetName);
      m_collectionTarget = TargetManager.getInstance().getTarget (targetKey, m_collectionTargetType);
			if (m_collectionTarget == null)
      {
        throw new CommandException ("Unknown target specified in -" + TARGET_COLLECTION_QUALIFIER +
          "=" + collectionQualifierValue + TARGET_COLLECTION_QUALIFIER_USAGE);
      }
    }
  }

	/**
   * Converts the values held by the CollectionResultList&lt;CollectionResult&gt; object
   * out into an XML file.
   *
   * @param CollectionResultList
   *          Object holding the collection results
   *
   * @exception CollectCommandException
   *              Thrown if any errors are encountered while writing out the
   *              collected results.
   */
  private void persistCollectionForUpload (CollectionResultList cl)
    throws CollectCommandException
  {
		XMLUploadWriter uploadWriter = null;
		String strXMLFileName = null;
		String strXMLUpformatDirFileName = null;

    if (UplinkPath.gridAgentMode())
 		{
			// The suffix for Grid Agents will be "<filename>0.<counter>" where <counter> is an incremented number
			strXMLFileName = m_uploadFile + "0." + Integer.toString(m_uploadFileCounter++);
  		strXMLUpformatDirFileName = strXMLFileName;
 		}
		else
		{
		  // non-Grid Agent
			strXMLFileName = cl.getObjectBaseFilename() + ".xml";
    	strXMLUpformatDirFileName = FileSpec.catfile(new String[]{ s_strUploadPath, strXMLFileName  });
		}

    if (m_log.isDebugEnabled()) 
      m_log.debug("*** Writing out the file (" + strXMLFileName + ") for upload ***");

    try
    {
      // This runs before filterCollection removes or trims anything from cl, so what it writes
      // holds the complete results of this run. Moving it after the filter would store a trimmed
      // set.
      cl.deflate (s_strUploadPath);
      // True only when a previous state file with the same metadata version was read and the
      // collection was filtered against it. False when there was nothing to compare against and
      // every result is sent unchanged.
      boolean bDoMetricHeaders = filterCollection (cl);
      uploadWriter = new XMLUploadWriter (strXMLUpformatDirFileName, cl, bDoMetricHeaders);
      uploadWriter.write();
      if (m_log.isDebugEnabled()) 
        m_log.debug("*** Completed writing out upload file ***");
    }
    catch (FileNotFoundException e)
		{
      throw new CollectCommandException ("Unable to open state directory for writing", e);
		}
    catch (IOException e)
    {
      throw new CollectCommandException ("Error writting upload file " + strXMLUpformatDirFileName, e);
    }
    catch (org.xml.sax.SAXException e) {
      throw new CollectCommandException ("Error writing CMDB Instance Data to upload file " + strXMLUpformatDirFileName, e);
    }
  }

  /**
	 * Write review file
   */
	private String persistReviewFile (CollectionResultList cl)
    throws CollectCommandException
  {
		String strXMLFileName = cl.getObjectBaseFilename() + ".xml";
    String strXMLFileReviewFileandPath = FileSpec.catfile(new String[]
			{ AgentConfig.getRootStateDir() , UplinkPath.STATE_REVIEW_PATH, strXMLFileName  });

    try
    {
      XMLReviewWriter uploadWriter = new XMLReviewWriter (strXMLFileReviewFileandPath, cl);
      uploadWriter.write();
    }
    catch (FileNotFoundException e)
    {
      throw new CollectCommandException ("Unable to open state directory for writing", e);
    }
    catch (IOException e)
    {
      throw new CollectCommandException ("Error writting review file " + strXMLFileReviewFileandPath, e);
    }
    catch (org.xml.sax.SAXException e) {
      throw new CollectCommandException ("Error writting review file " + strXMLFileReviewFileandPath, e);
    }
    return strXMLFileName;
  }

	/**
   * Writes the review file for the collection results and adds an entry
   * for it to the target map.
   *
   * @param CollectionResultList  Object holding the collection results
   * @param PrintWriter  Print writer pointing to the target map file
   *
   * @exception CollectCommandException
   *              Thrown if any errors are encountered while writing out the
   *              collected results.
   */
	private void persistReviewFile (CollectionResultList cl, PrintWriter pw)
    throws CollectCommandException
	{
    // Placeholders: {0} target name, {1} type display string (not the raw type), {2} collection
    // name, {3} review file name, {4} collection timestamp.
    final String LINE = "  <Target name=\"{0}\" type=\"{1}\">\n" +
        "    <Collection name=\"{2}\" file=\"{3}\" collection_timestamp=\"{4}\"/>\n" +
        "  </Target>";

    TargetManager dataMgr = TargetManager.getInstance();
		Target target = cl.getTargetInstance();
    TargetMetadata tmd = dataMgr.getTargetMetadata (target.getTargetType());
    // The review file is written first, because the map entry refers to it by the file name
    // returned here.
    String strFileName = persistReviewFile (cl);
    pw.println (MessageFormat.format (LINE,
      new String[] {
      target.getTargetName(),
      tmd.getTypeDisplayString(),
      cl.getCollectionName(),
      strFileName,
      cl.getCollectionTSwTZ()
      }));
  }

  /**
   * Process the defaults that are configured for this agent. To do this,
   * we will look through every target type listed in our TargetMetadata.
   * For each target type, see if we have a default configuration list. If
   * we do, record that so that we know later what collections we should
   * run for that target type.
   *
   * @exception CommandException
   *              Thrown if any errors are encountered while processing the
   *              collection lists attached to the target types.
   */
  public void processCollections () throws CommandException
  {
    TargetManager dataMgr = TargetManager.getInstance();
    String targetTypes[] = dataMgr.getTargetTypes ();
    for (int i = 0; i < targetTypes.length; ++i)
    {
      String targetType = targetTypes[i];
			CollectionList defaultCollection = null;
      try
      {
        defaultCollection = getConfigCollections (targetType);
      }
			catch (org.xml.sax.SAXException e)
      {
				String strMsg = "Unable to process the default collection for " + targetType;
        // One unreadable collection list aborts processing of all remaining target types.
        throw new CommandException (strMsg, e);
      }

      // If this target type has default collections, then
      // add it to our hashmap.
      if (defaultCollection != null)
      {
        m_hashConfigCollectionList.put (targetType, defaultCollection);
      }
    }
  }

	/**
   * Filename filter used to obtain filenames that end in .ser
   */
  class CollectionStateFilter implements FilenameFilter
  {
    public boolean accept (File f, String strFileName)
    {
      boolean bRet = false;

      // The extension is taken from the last dot and compared case-sensitively. "a.b.ser" and
      // ".ser" match, while "a.SER" and "ser" do not.
      int lastOccurance = strFileName.lastIndexOf (".");
      if (lastOccurance != -1)
      {
        String ext = strFileName.substring (lastOccurance);
        bRet = ext.equals(".ser");
      }
      return bRet;
    }
  }

  /**
   * Filename filter used to obtain filenames that end in .ser or .xml
   */
	class CollectionFileFilter implements FilenameFilter
  {
		public boolean accept (File f, String strFileName)
    {
			boolean bRet = false;

			int lastOccurance = strFileName.lastIndexOf (".");
			if (lastOccurance != -1)
      {
      	String ext = strFileName.substring (lastOccurance);
				bRet = ext.equals(".ser") || ext.equals(".xml");
 	    }
      return bRet;
 		}
  }

}
