/*
 * Loads a target type's metadata file from the Oracle home's metadata folder, and fills this
 * object's fields through a SAX handler run inside the constructor. The inner handler keeps the
 * metric being built, so Table, Column and Arg elements attach to the latest DynamicProperty or
 * Metric. Arg text is gathered across character callbacks until its end tag. Afterwards callers
 * read dynamic properties in file order and metrics by name. Parse and I/O failures both reach
 * callers as SAXException, and the file is closed on every path once it has been opened.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The metadata of a target type, read from ccr/sysman/admin/metadata/&lt;type&gt;.xml:
 * <pre>
 * &lt;TargetMetadata TYPE= META_VER= DISPLAY_NAME= CONFIG_METRICS="TRUE"&gt;
 *   &lt;DynamicProperty NAME= FETCHLET=&gt;&lt;Arg NAME=&gt;value&lt;/Arg&gt;...&lt;/DynamicProperty&gt;
 *   &lt;Metric NAME= FETCHLET= [INCREMENTAL="TRUE"] [CMDB_FORMAT="TRUE"]&gt;
 *     &lt;Table NAME= [CMDB_PACKAGE= CMDB_TYPE= CMDB_MODEL=]&gt;&lt;Column NAME= [LONG_TEXT="TRUE"]/&gt;...&lt;/Table&gt;
 *     &lt;Arg NAME=&gt;value&lt;/Arg&gt;...
 *   &lt;/Metric&gt;
 * &lt;/TargetMetadata&gt;
 * </pre>
 * In an argument, %name% stands for the target's property of that name.
 */
public class TargetMetadata
{
   private String m_strMetadataVersion = null;
   private String m_strTypeDisplayString = null;
   /**
    * Stays false unless CONFIG_METRICS is "TRUE" in any case.
    */
   private boolean m_bConfigMetrics = false;

   /** The dynamic properties, as Metric objects named after the property. */
   private Vector m_dynProps = new Vector();

   /** The metrics by name. */
   private HashMap m_metrics = new HashMap();

   /**
    * Reads the metadata of a target type.
    *
    * @throws FileNotFoundException when the type has no metadata file
    * @throws SAXException when the file cannot be read or parsed
    */
   public TargetMetadata(String targetType) throws FileNotFoundException, SAXException
   {
      // The path is the Oracle home, then the metadata folder, then the type name plus ".xml"; a
      // missing file throws FileNotFoundException before any parsing starts.
      FileInputStream fis = new FileInputStream(FileSpec.catfile(new String[]{
                                                   Collector.getOracleHome(),
                                                   UplinkPath.METADATA_PATH,
                                                   targetType + ".xml"}));
      try
      {
         // The parser class is requested by name, so createXMLReader throws SAXException when that
         // class cannot be loaded.
         XMLReader parser = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
         parser.setContentHandler(new MetadataHandler());
         parser.parse(new InputSource(fis));
      }
      catch (IOException e)
      {
         // I/O errors during parsing are wrapped, so apart from a missing file, callers handle
         // only SAXException.
         throw new SAXException(e);
      }
      finally
      {
         try
         {
            // Runs after both success and failure; a close error is ignored because parsing has
            // already finished.
            fis.close();
         }
         catch (IOException e)
         {
            // nothing more to read
         }
      }
   }

   public Vector getDynProps()
   {
      return m_dynProps;
   }

   /**
    * Gets the metric of the given name.
    *
    * @param target the target the metric is to be collected for
    * @return The metric, or null if the type defines no such metric.
    */
   public Metric getMetric(String name, Target target)
   {
      return (Metric)m_metrics.get(name);
   }

   public String getMetadataVersion()
   {
      return m_strMetadataVersion;
   }

   public String getTypeDisplayString()
   {
      return m_strTypeDisplayString;
   }

   /**
    * Indicates if configuration metrics are collected for this type.
    */
   public boolean supportsConfigMetrics()
   {
      return m_bConfigMetrics;
   }

   /**
    * Builds the metadata from the SAX events of the file.
    */
   private class MetadataHandler extends DefaultHandler
   {
      /**
       * Set by each DynamicProperty or Metric start and never cleared, so Table, Column and Arg
       * elements need one of those before them and always apply to the latest one.
       */
      private Metric m_metric = null;
      private String m_strArgName = null;
      /**
       * Non-null only between an Arg start tag and its end tag, which limits text collection to
       * argument values.
       */
      private StringBuffer m_sbArgValue = null;

      public void startElement(String uri, String localName, String qName, Attributes attrs)
      {
         if (qName.equals("TargetMetadata"))
         {
            m_strMetadataVersion = attrs.getValue("META_VER");
            m_strTypeDisplayString = attrs.getValue("DISPLAY_NAME");
            // Any case of TRUE enables configuration metrics; a missing attribute leaves them off.
            m_bConfigMetrics = "TRUE".equalsIgnoreCase(attrs.getValue("CONFIG_METRICS"));
         }
         else if (qName.equals("DynamicProperty"))
         {
            m_metric = new Metric(attrs.getValue("NAME"), attrs.getValue("FETCHLET"), false, false);
            // Dynamic properties are never incremental or in CMDB format, and they go into the
            // ordered vector, not the metric map.
            m_dynProps.add(m_metric);
         }
         else if (qName.equals("Metric"))
         {
            m_metric = new Metric(attrs.getValue("NAME"), attrs.getValue("FETCHLET"),
                                  "TRUE".equalsIgnoreCase(attrs.getValue("INCREMENTAL")),
                                  "TRUE".equalsIgnoreCase(attrs.getValue("CMDB_FORMAT")));
            // A repeated metric name replaces the earlier Metric in the map, so the last one in
            // the file wins.
            m_metrics.put(m_metric.getMetricId(), m_metric);
         }
         else if (qName.equals("Table"))
         {
            // A second Table in the same metric replaces the first descriptor, together with any
            // columns already added to it.
            m_metric.setTblDesc(new TableDescriptor(attrs.getValue("NAME"), attrs.getValue("CMDB_PACKAGE"),
                                                    attrs.getValue("CMDB_TYPE"), attrs.getValue("CMDB_MODEL")));
         }
         else if (qName.equals("Column"))
         {
            // Columns are appended in file order, and that order sets the order of the row values;
            // a Column needs a Table before it in the same metric.
            m_metric.getTblDesc().getColDescs().add(new ColumnDescriptor(attrs.getValue("NAME"),
                                                    "TRUE".equalsIgnoreCase(attrs.getValue("LONG_TEXT"))));
         }
         else if (qName.equals("Arg"))
         {
            m_strArgName = attrs.getValue("NAME");
            // A new buffer for each Arg, so values from earlier arguments are not carried over.
            m_sbArgValue = new StringBuffer();
         }
      }

      public void characters(char[] ch, int start, int length)
      {
         if (m_sbArgValue != null)
         {
            // SAX can deliver one text node in several chunks, so each chunk is appended rather
            // than assigned.
            m_sbArgValue.append(ch, start, length);
         }
      }

      public void endElement(String uri, String localName, String qName)
      {
         if (qName.equals("Arg"))
         {
            // The value is stored untrimmed, so any whitespace or line breaks inside the Arg
            // element become part of the argument.
            m_metric.addArg(m_strArgName, m_sbArgValue.toString());
            m_sbArgValue = null;
         }
      }
   }
}
