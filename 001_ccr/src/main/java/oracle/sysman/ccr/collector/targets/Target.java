/*
 * Models a discovered target, built from a Target element's attributes and given properties as the
 * parser meets Property elements. Several getters fall back to local defaults when a property is
 * absent: the host name, the collector's Oracle home, and the default time zone. The key built
 * from host, home, type and name is digested to make the GUID property. Dynamic properties are
 * computed by running metadata metrics against the target and then stored as ordinary properties,
 * so later %name% substitution and toXML both see them.
 */
package oracle.sysman.ccr.collector.targets;

import java.io.Serializable;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;
import oracle.sysman.ccr.collector.fetchlets.FetchletException;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.MetricValue;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.ccr.util.XMLOps;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A discovered target: its type, name and properties, as read from
 * targets.xml. Serialized with the collection state of each run.
 */
public class Target implements Serializable
{
   /**
    * A fixed serialVersionUID lets saved collection state still deserialize after compatible
    * changes to this class.
    */
   private static final long serialVersionUID = 4203857615208745719L;

   /**
    * The element name that TargetsXMLParser matches on and that toXML writes.
    */
   public static final String TARGET = "Target";

   private static final String ATTR_TYPE = "TYPE";
   private static final String ATTR_NAME = "NAME";
   private static final String ATTR_DISABLED = "DISABLED";

   // Properties with a meaning to the collector
   private static final String PROP_GUID = "GUID";
   private static final String PROP_REMOTE = "Remote";
   private static final String PROP_PROXY = "ProxyTarget";
   private static final String PROP_HOST = "TargetHost";
   private static final String PROP_HOME = "TargetHome";
   private static final String PROP_TIMEZONE = "TimeZone";
   private static final String PROP_TIMESTAMP = "CollectionTimestamp";

   private String m_strType = null;
   private String m_strName = null;
   private boolean m_bDisabled = false;

   /** The TargetProperty objects by name, in the order read. */
   private LinkedHashMap m_properties = new LinkedHashMap();

   /**
    * Creates a target from the attributes of a Target element.
    *
    * @param attrs TYPE, NAME and the optional DISABLED ("true" or "false").
    */
   Target(Attributes attrs)
   {
      // A missing TYPE or NAME attribute leaves the field null, and the null then becomes part of
      // the target key.
      m_strType = attrs.getValue(ATTR_TYPE);
      m_strName = attrs.getValue(ATTR_NAME);
      // Boolean.valueOf gives true only for "true" in any case, so a missing DISABLED attribute or
      // any other text leaves the target enabled.
      m_bDisabled = Boolean.valueOf(attrs.getValue(ATTR_DISABLED)).booleanValue();
   }

   /**
    * Adds a property, replacing one of the same name.
    */
   void addProperty(TargetProperty property)
   {
      // A LinkedHashMap keeps a name's first position when its value is replaced, so toXML writes
      // properties in the order their names first appeared.
      m_properties.put(property.getName(), property);
   }

   /**
    * Disables or enables the collection of this target.
    */
   public void disable(boolean bDisable)
   {
      // Only changes this object; whether the change is saved depends on the caller writing toXML.
      m_bDisabled = bDisable;
   }

   /**
    * Evaluates the dynamic properties of the target type and keeps each
    * value as a target property of the same name.
    *
    * @param dynProps the dynamic properties (Metric objects) of the metadata
    */
   public void evaluateDynProps(Vector dynProps) throws FetchletException
   {
      // Each entry is evaluated in vector order, and collect reads this target's properties as
      // they are at that moment, so a later dynamic property can use an earlier one through
      // %name%.
      for (Iterator iter = dynProps.iterator(); iter.hasNext();)
      {
         Metric dynProp = (Metric)iter.next();
         // A FetchletException from one entry stops the loop, so the entries after it are not
         // evaluated.
         MetricResult result = dynProp.collect(this);
         MetricValue value = (result == null) ? null : result.getValue();

         // A null result or null contents is skipped, leaving any existing property of that name
         // unchanged.
         if (value != null && value.getContents() != null)
         {
            // Stored under the metric id, so it replaces a same-named property read from
            // targets.xml.
            addProperty(new TargetProperty(dynProp.getMetricId(), value.getContents()));
         }
      }
   }

   /**
    * Sets the GUID property: a digest of the target key, so the same target
    * has the same GUID on every run.
    *
    * @throws SAXException when no digest can be computed
    */
   public void generateTargetGUIDProperty() throws SAXException
   {
      try
      {
         // The key Vector's toString is digested, so the host and home defaults apply here too,
         // and the GUID changes if the resolved host name or Oracle home changes.
         String guid = Utils.getDigest(getTargetKey().toString()).toUpperCase();
         addProperty(new TargetProperty(PROP_GUID, guid));
      }
      catch (NoSuchAlgorithmException e)
      {
         // Both digest exceptions are wrapped the same way, in the SAXException this method
         // declares.
         throw new SAXException(e);
      }
      catch (DigestException e)
      {
         throw new SAXException(e);
      }
   }

   /**
    * Gets the collection time set by the CollectionTimestamp property
    * (yyyy-MM-dd HH:mm:ss), or null when it is not set.
    */
   public Date getCollectionTimestampOverride()
   {
      String timestamp = getProperty(PROP_TIMESTAMP);
      // When the property is absent the result is null; otherwise the text goes to
      // XMLUploadWriter.parseCollectionDate as it is.
      return (timestamp == null) ? null : XMLUploadWriter.parseCollectionDate(timestamp);
   }

   public String getGUID()
   {
      return getProperty(PROP_GUID);
   }

   /**
    * Gets the value of a property.
    *
    * @return The value, or null if the target has no such property.
    */
   public String getProperty(String name)
   {
      // Lookup is by exact, case-sensitive name.
      TargetProperty property = (TargetProperty)m_properties.get(name);
      return (property == null) ? null : property.getValue();
   }

   /**
    * Gets the host of the target: the TargetHost property, else this host.
    */
   public String getTargetHost()
   {
      String host = getProperty(PROP_HOST);
      // Falls back to Hostname.getHostname(), so targets with no TargetHost belong to the machine
      // running the collector.
      return (host == null) ? Hostname.getHostname() : host;
   }

   /**
    * Gets the home of the target: the TargetHome property, else the
    * collector's Oracle home.
    */
   public String getTargetHome()
   {
      String home = getProperty(PROP_HOME);
      // Falls back to Collector.getOracleHome() when no TargetHome property is set.
      return (home == null) ? Collector.getOracleHome() : home;
   }

   /**
    * Gets the key that identifies this target among the discovered ones.
    */
   public Vector getTargetKey()
   {
      // Built fresh on every call, so a TargetHost or TargetHome added later changes the key.
      return getTargetKey(getTargetHost(), getTargetHome(), m_strType, m_strName);
   }

   /**
    * Gets the key of the target of the given host, home, type and name.
    *
    * @return A Vector of the four values; equal for equal values.
    */
   public static Vector getTargetKey(String host, String home, String type, String name)
   {
      // Vector equals and hashCode work element by element, so two keys built from the same four
      // values, nulls included, match as map keys.
      Vector key = new Vector(4);
      key.add(host);
      key.add(home);
      key.add(type);
      key.add(name);
      return key;
   }

   public String getTargetName()
   {
      return m_strName;
   }

   public String getTargetType()
   {
      return m_strType;
   }

   /**
    * Gets the time zone of the target: the TimeZone property, else the
    * time zone of this machine.
    */
   public String getTimeZone()
   {
      String timeZone = getProperty(PROP_TIMEZONE);
      // Without the property, the JVM's default zone id is used, so the value depends on the
      // settings of the collecting machine.
      return (timeZone == null) ? TimeZone.getDefault().getID() : timeZone;
   }

   public boolean isDisabled()
   {
      return m_bDisabled;
   }

   /**
    * Indicates if the target is collected on behalf of another host
    * (ProxyTarget property "true").
    */
   public boolean isProxyTarget()
   {
      // Only "true" in any case counts; an absent property or other text gives false. isRemote
      // reads Remote the same way.
      return Boolean.valueOf(getProperty(PROP_PROXY)).booleanValue();
   }

   /**
    * Indicates if the target is defined as remote (Remote property "true").
    */
   public boolean isRemote()
   {
      return Boolean.valueOf(getProperty(PROP_REMOTE)).booleanValue();
   }

   /**
    * Writes the target as the Target element that TargetsXMLParser reads.
    */
   public String toXML()
   {
      // Uses the platform line separator, so the line endings depend on the operating system.
      String sep = System.getProperty("line.separator");
      StringBuffer sbXML = new StringBuffer("<");

      sbXML.append(TARGET).append(" ");
      sbXML.append(XMLOps.makeNVPair(ATTR_TYPE, m_strType));
      sbXML.append(XMLOps.makeNVPair(ATTR_NAME, m_strName));
      // DISABLED is always written, so a target read back from this output keeps its state even
      // when it is false.
      sbXML.append(XMLOps.makeNVPair(ATTR_DISABLED, String.valueOf(m_bDisabled)));
      sbXML.append(">").append(sep);

      // Includes properties added after parsing, such as GUID and dynamic properties, in the order
      // their names were first added.
      for (Iterator iter = m_properties.values().iterator(); iter.hasNext();)
      {
         sbXML.append(((TargetProperty)iter.next()).toXML());
      }

      sbXML.append("</").append(TARGET).append(">").append(sep);

      return sbXML.toString();
   }
}
