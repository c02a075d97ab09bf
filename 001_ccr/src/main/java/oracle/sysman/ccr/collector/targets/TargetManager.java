/*
 * Keeps a process-wide registry of discovered targets in static maps, grouped first by target type
 * and then by target key, along with one metadata object per type. processTargets fills the
 * registry. It SAX-parses the default targets.xml, then the custom targets.xml under the config
 * path, then, in grid agent mode only, the agent's targets.xml. processTargetMetadata must run
 * after that, because it loads metadata and generates GUIDs only for types already in the
 * registry. Disabled targets can be gathered with getAllCustomTargets and saved with
 * writeCustomTargets, which writes a temporary file first and then moves it over the custom file.
 */
package oracle.sysman.ccr.collector.targets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.cmd.DiscoveryCommandException;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.ccr.util.XMLOps;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TargetManager
{
   /**
    * Prefix shared by the names of columns that can be disabled; every entry of
    * m_disableSupportedColumns begins with it followed by DISABLE_COL_DELIM.
    */
   public static final String DISABLE_COL_NAMESPACE = "ccr.metric";

   // ie. ccr.metric.host.ecm_swp_user.username
   public static final String DISABLE_COL_DELIM = ".";

   /**
    * Only these columns can be switched off. The constructor reads each name as a boolean property
    * from UplinkHomeConfig, passing true as the fallback value.
    */
   private static String[] m_disableSupportedColumns = {"ccr.metric.host.ecm_hw_nic.inet_address", "ccr.metric.host.ecm_hw_nic.mac_address"};

   // This HashMap will contain the names of all disabled columns
   public static HashMap m_disabledColumns = null;
   
   /**
    * Static blocks run in source order, so this map exists before the later block creates
    * s_instance and the constructor writes into it.
    */
   static
   {
      m_disabledColumns = new HashMap();
   }

   private static Logger s_log = Logger.getInstance(TargetManager.class);

   private static MessageBundle s_msgBundle = MessageBundle.getInstance("oracle.sysman.ccr.collector.targets.Targets");

   private static TargetManager s_instance = null;

   /**
    * A hash map of the targets objects.  They are hash maps themselves
    * organized by the target type name.  Each target type hash map contains
    * all of the discovered target instances organized by their name/type
    * combination.
    */
   private static HashMap  s_hashTargets = null;
   
   /**
    * Maps a target type name to its TargetMetadata. Only addTargetMetadata adds to it, at most
    * once per type.
    */
   private static HashMap s_hashTargetMetadata = null;

   // The files we read targets from and write custom targets to
   private static final String TARGETS_XML = "targets.xml";
   /**
    * writeCustomTargets writes this file first and then renames or copies it over targets.xml in
    * the config path.
    */
   private static final String TEMP_TARGETS_XML = "tempTargets.xml";
   
   // Tags we look at in the XML
   public static final String TARGETS = "Targets";

   static
   {
      s_hashTargets = new HashMap();
      s_hashTargetMetadata = new HashMap();

      // Creating the instance eagerly means getInstance never returns null, and the
      // disabled-column lookup runs once, when the class loads.
      s_instance       = new TargetManager();
   }

   /**
    * Gets the instance for this singleton TargetManager.
    *
    * @return The Instance.
    */
   public static TargetManager getInstance()
   {
      return s_instance;
   }

   private TargetManager()
   {
      // UplinkHomeConfig is fetched again on every pass, but the same property lookup is made for
      // each supported column.
      for (int i=0; i<m_disableSupportedColumns.length; i++)
      {
         Config config = UplinkHomeConfig.getInstance();
         String col = m_disableSupportedColumns[i];
         boolean enabled = config.getProperty(col, true);

         if (!enabled)
         {
            // The map serves as a set: keys are the disabled column names and the values are
            // always null, so callers must test with containsKey rather than get.
            m_disabledColumns.put(col, null);
         }
      }
   }

   /**
    * Adds a discovered target to the hash map of discovered targets.
    *
    * @param target  The discovered target.
    */
   void addTarget(Target target)
   {
      if (target == null)
      {
         return;
      }

      // In grid agent mode a remote target is dropped before any map is touched, so it never
      // creates an empty type entry.
      if (UplinkPath.gridAgentMode())
      {
         if (target.isRemote())
         {
            s_log.debug(new StringBuffer("Ignoring target ")
               .append(target.getTargetName())
               .append(" of type ")
               .append(target.getTargetType())
               .append(" because it is defined as remote")
               .toString());
            return;
         }
      }

      // see if there are any published targets of this type
      HashMap hashTargets = (HashMap)s_hashTargets.get(target.getTargetType());

      // A type's bucket is created on the first accepted target of that type, so getTargetTypes
      // lists only types holding at least one target.
      if (hashTargets == null)
      {
         // no targets of this type exist yet, so we add a hash of
         // published targets of this type to the set of already published types
         hashTargets = new HashMap();
         s_hashTargets.put(target.getTargetType(), hashTargets);
      }

      // now determine if a target of the same name already exists

      Target ourTarget = (Target)hashTargets.get(target.getTargetKey());

      // First seen wins, except that a proxy replaces a local target. Existing local plus new
      // proxy replaces the entry. Existing proxy plus any new target is ignored. Existing local
      // plus new local is ignored.
      if (ourTarget != null)
      {
         /* Multiple proxy targets can exist but only a single local */
         /* target may exist. If a proxy and local target with the   */
         /* same key both exist choose the proxy over the local.     */
         if(ourTarget.isProxyTarget() || (!ourTarget.isProxyTarget() && !target.isProxyTarget()))
         {
           // if the target already exists then we ignore this target
           // this can happen for example when two targets xml files have
           // the same host or OMS discovered
           if (s_log.isEnabledFor(Logger.DEBUG))
           {
              s_log.debug(new StringBuffer("Ignoring target ")
                          .append(target.getTargetName())
                          .append(" of type ")
                          .append(target.getTargetType())
                          .append(" because it has already been discovered")
                          .toString());
           }
         }
         else
         {
           // The proxy overwrites the local entry under the same key, so the proxy ends up
           // registered whichever file was read first.
           hashTargets.put(target.getTargetKey(), target);
           if(s_log.isEnabledFor(Logger.DEBUG))
           {
             s_log.debug("Target discovered as both local and proxy. Choosing proxy over local target.");
           }
         }
      }
      else
      {
         // Accepted targets are stored by their target key, which is also the key getTarget and
         // overrideTarget look up.
         hashTargets.put(target.getTargetKey(),target);
      }
   }

   /**
    * Adds metadata for a target.
    *
    * @param targetTypeName  the targetTypeName of the instances in this table.
    */
   private void addTargetMetadata(String targetTypeName) throws CommandException, 
                                                                TargetTypeUndefinedException
   {
      // Metadata is built before GUIDs are generated. SAX errors from either step become
      // CommandException. A FileNotFoundException, which can only come from the TargetMetadata
      // constructor, becomes TargetTypeUndefinedException, and processTargetMetadata catches that
      // per type.
      try
      {
         // Metadata is created only once per type, but GUIDs are regenerated for every instance
         // each time this runs.
         if (!s_hashTargetMetadata.containsKey(targetTypeName))
         {
            // add only if it has not been added
            s_hashTargetMetadata.put(targetTypeName, new TargetMetadata(targetTypeName));
         }
         // Now go and update all the target instances with a generated guid
         generateTargetGUIDsForTargets(targetTypeName);
      }
      catch (SAXException se)
      {
         throw new CommandException(new StringBuffer("Metadata Parsing failure for ")
                                      .append(targetTypeName)
                                      .toString(),
                                    se);
      }
      catch (FileNotFoundException e)
      {
         throw new TargetTypeUndefinedException(new StringBuffer(String.valueOf(targetTypeName))
                                                  .append(" is not a supportable type")
                                                  .toString(),
                                                e);
      }
   }

   public void clearTemporaryCollectionState()
   {
      // Clears the state temp directory under the root state dir, removing its direct entries one
      // by one.
      String dir = FileSpec.catfile( new String[]{ AgentConfig.getRootStateDir(),
                                                   UplinkPath.STATE_TEMP_PATH });
      File dirObj = new File( dir );
      String[] files = null;

      try
      {
         // File.list returns null when the path is missing or is not a directory; the null check
         // below covers that case as well as the SecurityException case.
         files = dirObj.list();
      }
      catch(SecurityException e)
      {
         if(s_log.isEnabledFor(Logger.ERROR))
         {
            s_log.error(TargetsMsgID.ERR_LISTING_TEMP_DIR, new String[]{dir}, e);
         }
      }

      // nothing to delete if the directory could not be listed
      if (files == null)
      {
         return;
      }

      // The boolean result of delete is ignored, so an entry that cannot be removed, such as a
      // non-empty subdirectory, is left in place and the loop moves on.
      for( int i = 0; i < files.length; i++ )
      {
         String file = FileSpec.catfile( new String[]{dir,files[i]} );
         File fileObj = new File(file);
         try
         {
            fileObj.delete();
         }
         catch(SecurityException e)
         {
            if(s_log.isEnabledFor(Logger.ERROR))
            {
               s_log.error(TargetsMsgID.ERR_DEL_TEMP_DIR, new String[]{file}, e);
            }
            // The message id used for logging is also used to build the RuntimeException. Throwing
            // ends the loop, so any later files are left in place.
            String errMsg = s_msgBundle.getMessage(TargetsMsgID.ERR_DEL_TEMP_DIR, false, new String[]{file});
            throw new RuntimeException(errMsg);
         }
      }
   }

   /**
    * Runs the discovery command to locate the targets and then parses the
    * results.
    */
   public void discover() throws DiscoveryCommandException
   {
      // Uses the same default targets.xml path that processTargets reads, and hands the file to
      // DiscoveryEngine.
      File targetsFile = new File( FileSpec.catfile(new String[]{AgentConfig.getRootStateDir(),
                                                                 UplinkPath.DEFAULT_CONFIG_PATH,
                                                                 TARGETS_XML}) );

      DiscoveryEngine discEngine = DiscoveryEngine.getInstance();

      discEngine.discover(targetsFile);
   }

   /**
    * Generates the GUID property for every target instance of a type.
    *
    * @param targetType  the target type whose instances are updated.
    * @throws SAXException 
    */
   void generateTargetGUIDsForTargets(String targetType) throws SAXException
   {
      // First get all the targets detected for this target type
      HashMap currentHashsTarget = (HashMap)s_hashTargets.get(targetType);
      // Iterate through all the target instances for this type, and
      // update the target instance with its GUID
      for (Iterator iter = currentHashsTarget.keySet().iterator(); iter.hasNext();)
      {
         // Precondition: targetType must already be a key of s_hashTargets, otherwise
         // currentHashsTarget is null. processTargetMetadata meets this by iterating over those
         // keys.
         Target target = (Target)currentHashsTarget.get(iter.next());
         target.generateTargetGUIDProperty();
      }
   }

   /**
    * Returns a new map shaped like the registry, type to key to Target, but holding only disabled
    * targets. The Target objects are the registry's own instances, so changes to them show up in
    * the registry.
    */
   public HashMap getAllCustomTargets()
   {
      HashMap hashTargetsClones = new HashMap();

      String[] targetTypes = getTargetTypes();

      for (int i=0; i< targetTypes.length;i++)
      {
         HashMap hashTargets = (HashMap)s_hashTargets.get(targetTypes[i]);

         if(hashTargets != null)
         {
            Set setKeys = hashTargets.keySet();

            HashMap hashTargetsTemp = new HashMap();

            boolean isEmpty = true;

            // collect the custom targets for each targetType
            for (Iterator iterKey = setKeys.iterator(); iterKey.hasNext();)
            {
               Object key = iterKey.next();

               Target targetActual = (Target)hashTargets.get(key);

               // Only disabled targets are collected
               if (targetActual.isDisabled())
               {
                  hashTargetsTemp.put(key, targetActual);
                  isEmpty = false;
               }
            }
            // Types with no disabled target are left out, so an empty result means nothing is
            // disabled.
            if (!isEmpty)
            {
               hashTargetsClones.put(targetTypes[i],hashTargetsTemp);
            }
         }
      }

      return hashTargetsClones;
   }

   /**
    * Gets the target with the given key and type.
    *
    * @return The target, or null if it was not discovered.
    */
   public Target getTarget(Vector targetKey, String targetType)
   {
      // Keys are Vectors, and Vector equality compares elements in order. A key built elsewhere
      // with equal elements in the same order therefore finds the entry.
      Target target = null;

      HashMap hashTargets = (HashMap)s_hashTargets.get(targetType);

      if (hashTargets != null)
      {
         target = (Target)hashTargets.get(targetKey);
      }

      return target;
   }

   public Target[] getTargetInstances(String targetType)
   {
      // Returns an empty array, never null, for an unknown type. The order of elements follows
      // HashMap iteration and is unspecified.
      Target[] targets = new Target[0];

      HashMap hashTargets = (HashMap)s_hashTargets.get(targetType);

      if (hashTargets != null)
      {

         Collection collection = hashTargets.values();

         targets = new Target[collection.size()];

         int x = 0;
         for (Iterator iter = collection.iterator(); iter.hasNext(); x++)
         {
            targets[x] = (Target)iter.next();
         }
      }

      return targets;
   }

   /**
    *
    * Gets the metadata for the target supplied.
    * @param targetType The name of the target
    *
    * @return  The metadata object for the target type supplied.
    */
   public TargetMetadata getTargetMetadata(String targetType)
   {
      return (TargetMetadata)s_hashTargetMetadata.get(targetType);
   }

   /**
    * Given an target type key will return the target type display name for
    * that type.
    *
    * @param targetType  the name of the target type.
    *
    * @return  The display name, or an empty string if no metadata for this
    *          target type is available.
    */
   public String getTargetTypeDisplayName(String targetType)
   {
      // Callers get an empty string rather than null when processTargetMetadata has not loaded
      // this type.
      String targetTypeDisplayName = "";

      TargetMetadata targetMetadata = (TargetMetadata)s_hashTargetMetadata.get(targetType);

      if (targetMetadata != null)
      {
         targetTypeDisplayName = targetMetadata.getTypeDisplayString();
      }

      return targetTypeDisplayName;
   }

   /**
    * Gets an array of all the target types discovered.  If no targets
    * were discovered the array will be of length 0.
    *
    * @return The array of target type names.
    */

   public String[] getTargetTypes()
   {
      // get all keys
      Set setTargetTypes = s_hashTargets.keySet();

      // The order follows HashMap iteration and is unspecified. Each type appears exactly once
      // because the names are map keys.
      String[] targetTypes = new String[setTargetTypes.size()];

      int x = 0;

      for (Iterator iter = setTargetTypes.iterator(); iter.hasNext(); x++)
      {
         targetTypes[x] = (String)iter.next();
      }

      return targetTypes;
   }

   /**
    * true returns only enabled targets and false only disabled ones, so every registered target
    * falls into exactly one of the two results.
    */
   public Vector getTargets(boolean getEnabled)
   {
      Vector targetsVector = new Vector();
      Object targetType = null;

      for (Iterator iterTypes = s_hashTargets.keySet().iterator(); iterTypes.hasNext();)
      {
         targetType = iterTypes.next();
         Target[] targets = getTargetInstances((String)targetType);

         for (int i=0;i<targets.length;i++)
         {
            boolean isEnabled = !targets[i].isDisabled();

            if (getEnabled&&isEnabled)
            {
               targetsVector.add(targets[i]);
            }
            if (!getEnabled&&!isEnabled)
            {
               targetsVector.add(targets[i]);
            } 
         }
      }
      return targetsVector;
   }

   /**
    * 
    * @param target - the custom target that should be used to update the state of
    * the existing target.
    * @return - RETURN TRUE if the override was performed.
    */
   public boolean overrideTarget(CustomTarget ourCustomTarget)
   {
      // Only a target already in the registry is changed, and only its disabled flag is copied
      // from the custom target. The result is false when no target with this type and key was
      // discovered.
      boolean returnValue = false;

      // get the hash of target instances for the custom target's targetType
      Target currentTarget  = getTarget(ourCustomTarget.getTargetKey(),
                                        ourCustomTarget.getTargetType());

      if (currentTarget != null)
      {
         // get the current target that matches the targetkey for this
         // customTarget and update it with the new customTarget's state

         currentTarget.disable(ourCustomTarget.isDisabled());
         returnValue = true;
      }

      return returnValue;
   }

   private void processAgentTargets() throws CommandException
   {
      TargetsXMLParser tParser = new TargetsXMLParser();

      String agentTargetsFile = FileSpec.catfile(new String[]{AgentConfig.getRootStateDir(),
                                                              UplinkPath.AGENT_EMD_PATH,
                                                              TARGETS_XML});

      File file = new File(agentTargetsFile);

      // A missing file, a non-regular path or a zero-length file is skipped without error.
      if (file.isFile() && (file.length() != 0))
      {
         try
         {
            // Parse failures are swallowed so the agent file never aborts processTargets. Both the
            // debug line and the error are logged only when DEBUG is enabled.
            this.readTargets(agentTargetsFile,tParser);
         }
         catch (CommandException e)
         {
            // CCR should not fail when parsing agent targets.xml fails.
            if(s_log.isEnabledFor(Logger.DEBUG))
            {
               s_log.debug("Error in parsing agent targets.xml.");
               s_log.error(e);
            }
         }
      }
   }

   private void processCustomTargets() throws CommandException
   {
      CustomTargetsXMLParser tParser = new CustomTargetsXMLParser();

      String customTargetsFile = FileSpec.catfile(new String[]{AgentConfig.getRootStateDir(),
                                                               UplinkPath.CONFIG_PATH,
                                                               TARGETS_XML});

      File file = new File(customTargetsFile);

      // Unlike the agent file, a parse failure here propagates as CommandException out of
      // processTargets.
      if (file.isFile() && (file.length() != 0))
      {
         this.readTargets(customTargetsFile,tParser);
      }
   }

   /**
    * Use the map of targetTypes/targetInstances to get the targetMetadata 
    * @throws CommandException
    */
   public void processTargetMetadata() throws CommandException
   {
      // Only TargetTypeUndefinedException is handled per type, so the loop goes on to the next
      // type. A CommandException from a metadata parsing failure propagates and stops the
      // remaining types.
      for(Iterator iter = s_hashTargets.keySet().iterator(); iter.hasNext(); )
      {
         String targetType = (String)iter.next();
         try
         {
            if (s_log.isEnabledFor(Logger.DEBUG))
            {
               s_log.debug(new StringBuffer("Getting the targetMetadata for ")
                                                      .append(targetType).toString());
            }
            addTargetMetadata(targetType);
         }
         catch (TargetTypeUndefinedException e)
         {
            // log all the messages in the exception stack
            Throwable t = e;
            // Walks the cause chain, logging each link. It follows getCause only through
            // CCRException links, so it stops after logging the first cause that is not a
            // CCRException.
            while(t != null)
            {
               s_log.error(t);
               if(t instanceof CCRException)
               {
                  t = ((CCRException)t).getCause();
               }
               else
               {
                  t=null;
               }
            }
         }
      }
   }

   public void processTargets() throws CommandException
   {
      String targetsFile;

      // this method can throw the command exception
      TargetsXMLParser tParser = new TargetsXMLParser();

      targetsFile = FileSpec.catfile(new String[]{AgentConfig.getRootStateDir(),
                                                  UplinkPath.DEFAULT_CONFIG_PATH,
                                                  TARGETS_XML});

      // The default file is read first and without the existence or empty check, so if it is
      // missing the whole run fails with CommandException. Read order matters because addTarget
      // keeps the first local target it sees for a key.
      readTargets(targetsFile,tParser);

      //go and process the customized information in targets.xml
      processCustomTargets();

      // handles targets.xml being provided by agent.
      if (UplinkPath.gridAgentMode())
      {
         processAgentTargets();
      }
   }

   private void readTargets(String targetsFile, TargetsXMLParser targetsParser)
                            throws CommandException
   {
      // try-with-resources closes the input stream on every exit path, including the exceptions
      // translated below.
      try (FileInputStream fis = new FileInputStream(targetsFile))
      {
         // Asks XMLReaderFactory for a specific SAXParser class by name. If that class cannot be
         // loaded, the resulting SAXException surfaces as the parse-error CommandException.
         XMLReader parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
         // Do not resolve external entities
         try
         {
            // The parser is told not to resolve external entities. If it rejects either feature,
            // parsing still goes ahead without that setting.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         }
         catch (SAXException featureE)
         {
            // the parser does not support these features
         }
         // Set the event handler to be used for this parse
         parser.setContentHandler(targetsParser);
         // The content handler passed in decides what each element does; this method only drives
         // the parse.
         parser.parse(new InputSource(fis));
      }
      catch(SAXException saxE)
      {
         // The parse and IO messages always say targets.xml, even for the custom or agent file.
         // Only the not-found message includes the actual path.
         throw new CommandException("Error parsing targets.xml", saxE);
      }
      catch (FileNotFoundException e)
      {
         StringBuffer sb = new StringBuffer();
         sb.append("Unable to access ");
         sb.append(targetsFile);
         throw new CommandException(sb.toString(), e);
      }
      catch(IOException ieE)
      {
         throw new CommandException("Error reading targets.xml", ieE);
      }
   }

   /**
    * Writes the disabled targets to the custom targets file.
    */
   public void writeCustomTargets(HashMap customTargets) throws IOException
   {
      OutputStreamWriter osw = null;

      String tempTargetsFilePath = FileSpec.catfile(new String[]{
                                                      AgentConfig.getRootStateDir(),
                                                      UplinkPath.CONFIG_PATH,
                                                      TEMP_TARGETS_XML});

      String customTargetsFilePath = FileSpec.catfile(new String[]{
                                                         AgentConfig.getRootStateDir(),
                                                         UplinkPath.CONFIG_PATH,
                                                         TARGETS_XML});

      File tmpXmlFile = new File(tempTargetsFilePath);
      BufferedWriter bWriter = null;
      PrintWriter pWriter = null;
      try
      {
         // FileWriter encodes with the platform default charset.
         osw = new FileWriter(tempTargetsFilePath);
         bWriter = new BufferedWriter(osw);
         pWriter = new PrintWriter(bWriter);
         writeTargetsToStream(pWriter,customTargets);
      }
      finally
      {
         // Closing the PrintWriter already closes the BufferedWriter and FileWriter beneath it;
         // the later close calls repeat that on writers already closed.
         if (pWriter != null)
         {
            pWriter.close();
         }
         if (bWriter != null)
         {
            bWriter.close();
         }
         if (osw != null)
         {
            osw.close();
         }
      }

      try
      {
         File xmlFile = new File(customTargetsFilePath);
         // The old file is deleted first so renameTo is not stopped by an existing target file. If
         // the rename still returns false, the contents are copied and the temporary file is
         // removed.
         xmlFile.delete();
         if (!tmpXmlFile.renameTo(xmlFile))
         {
            Utils.copyFile(tmpXmlFile, xmlFile);
            tmpXmlFile.delete();
         }
      }
      catch (IOException ioE)
      {
         // When the copy fails, the temporary file is removed and the error is logged and
         // rethrown. By this point the previous custom file has already been deleted.
         tmpXmlFile.delete();
         s_log.error(ioE);
         throw ioE;
      }
   }

   private void writeTargetsToStream(PrintWriter pWriter, HashMap customTargets)
   {
      // Output is the XML directive, a Targets start tag, each disabled target's own XML, then the
      // end tag. An empty map therefore still produces a valid file containing only the wrapper.
      pWriter.println(XMLOps.createXMLDirective(true));

      pWriter.println(XMLOps.getStartTag(TARGETS));

      // Go through the custom Targets HashMap and write all the disabled
      // targets
      for (Iterator iter = customTargets.keySet().iterator(); iter.hasNext();)
      {
         HashMap targetHashMap = (HashMap)customTargets.get(iter.next());
         for (Iterator iterator = targetHashMap.values().iterator(); iterator.hasNext();)
         {
            Target target = (Target)iterator.next();
            // isDisabled is checked again here, so even a map not built by getAllCustomTargets
            // results in only disabled targets being written.
            if (target.isDisabled())
            {
               pWriter.print(target.toXML());
            }
         }
      }
      pWriter.println(XMLOps.getEndTag(TARGETS));
   }

}
