/*
 * Holds one metric's fetchlet name, argument templates and table descriptor, all set by
 * TargetMetadata while it parses. collect expands the %name% placeholders in each argument against
 * a target's current properties, looks up the fetchlet by name through FetchletManager, and runs
 * it. The templates are never changed, so the same Metric can be collected for many targets.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.collector.fetchlets.FetchletException;
import oracle.sysman.ccr.collector.fetchlets.FetchletManager;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.Target;

/**
 * A metric (or dynamic property) of a target type: the fetchlet that
 * collects it, its arguments and the table its rows fill.
 */
public class Metric
{
   private String m_strName = null;
   private String m_strFetchlet = null;
   private boolean m_bIncremental = false;
   private boolean m_bCmdbFormat = false;
   private TableDescriptor m_tblDesc = null;
   /**
    * Unexpanded argument templates; addArg replaces the value when a name is given twice.
    */
   private Properties m_args = new Properties();

   Metric(String name, String fetchlet, boolean isIncremental, boolean isCmdbFormat)
   {
      m_strName = name;
      m_strFetchlet = fetchlet;
      m_bIncremental = isIncremental;
      m_bCmdbFormat = isCmdbFormat;
   }

   void addArg(String name, String value)
   {
      m_args.setProperty(name, value);
   }

   /**
    * Collects the metric for a target: runs the fetchlet with the arguments,
    * each %name% in them replaced by the target's property of that name.
    */
   public MetricResult collect(Target target) throws FetchletException
   {
      // A new Properties on each call keeps one target's expanded values out of the templates and
      // out of the next target's call.
      Properties args = new Properties();

      for (Enumeration e = m_args.propertyNames(); e.hasMoreElements();)
      {
         String name = (String)e.nextElement();
         args.setProperty(name, replaceProperties(m_args.getProperty(name), target));
      }

      try
      {
         // Only an IOException from reading the fetchlet registry is wrapped here;
         // FetchletExceptions from the fetchlet pass through unchanged.
         return FetchletManager.getInstance().getFetchlet(m_strFetchlet).getMetric(args);
      }
      catch (IOException e)
      {
         throw new FetchletException("Unable to read the fetchlet registry", e);
      }
   }

   public String getMetricId()
   {
      return m_strName;
   }

   public TableDescriptor getTblDesc()
   {
      return m_tblDesc;
   }

   public boolean isCmdbFormat()
   {
      return m_bCmdbFormat;
   }

   public boolean isIncremental()
   {
      return m_bIncremental;
   }

   /**
    * Replaces each %name% naming a property of the target by its value;
    * other text, other % signs included, is kept.
    */
   private static String replaceProperties(String value, Target target)
   {
      StringBuffer sb = new StringBuffer();
      int from = 0;
      int start;

      // Example: "x%a%%b%" where a is "1" and b is not a property. %a% becomes "1" and from moves
      // to 4. "%b%" is not found, so "%b" is copied and from moves to 6. The last "%" has no
      // partner, which ends the loop, so the result is "x1%b%".
      while ((start = value.indexOf('%', from)) != -1)
      {
         int end = value.indexOf('%', start + 1);
         if (end == -1)
         {
            // A % with no closing % ends the scan, and the rest of the text is copied unchanged
            // below.
            break;
         }
         String propValue = target.getProperty(value.substring(start + 1, end));
         if (propValue == null)
         {
            // not a property: keep the first '%' and look on from the second
            sb.append(value.substring(from, end));
            from = end;
         }
         else
         {
            sb.append(value.substring(from, start)).append(propValue);
            from = end + 1;
         }
      }
      sb.append(value.substring(from));

      return sb.toString();
   }

   void setTblDesc(TableDescriptor tblDesc)
   {
      m_tblDesc = tblDesc;
   }
}
