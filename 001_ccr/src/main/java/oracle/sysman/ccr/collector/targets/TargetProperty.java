/*
 * Holds one name/value property of a target, read from the attributes of a SAX Property element
 * and written back as the same element by toXML. Each property also carries a dynamic flag and a
 * three-state encryption marker. The grid agent mode flag and, in that mode, a class-wide
 * decryption seed are fixed once when the class loads. getValue decrypts values marked encrypted
 * only in that mode; otherwise it returns values as stored.
 */
package oracle.sysman.ccr.collector.targets;

import java.util.HashMap;
import java.util.Iterator;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.ccr.util.XMLOps;
import oracle.sysman.util.crypt.Crypt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TargetProperty implements java.io.Serializable
{
   private String m_strName = null;
   private String m_strValue = "";
   private boolean m_bDynamic = false;
   /**
    * Maps the upper-case tokens TRUE, FALSE and NA to the ENCRYPT_ constants. The constructor uses
    * it forwards to parse, and toXML searches it in reverse to write.
    */
   private static HashMap m_hashEncryptValueMap = null;

   public static final int ENCRYPT_FALSE = 0;
   public static final int ENCRYPT_TRUE  = 1;
   public static final int ENCRYPT_NOT_APPLICABLE  = 2;
   /**
    * Stays NA when the ENCRYPTED attribute is absent or the two-argument constructor is used.
    */
   private int m_nEncrypted = ENCRYPT_NOT_APPLICABLE;

   private static final String ATTR_VALUE = "VALUE";
   private static final String ATTR_NAME = "NAME";
   private static final String ATTR_ENCRYPTED = "ENCRYPTED";
   private static final String ATTR_IS_DYNAMIC = "IS_DYNAMIC";
   private static final String ENCRYPT_TRUE_STR = "TRUE";
   private static final String ENCRYPT_FALSE_STR = "FALSE";
   private static final String ENCRYPT_NA_STR = "NA";
   public static final String PROPERTY = "Property";

   private static String m_encryptionKey = null;

   private static final String AGENT_SEED = "agentSeed";
   /**
    * Snapshot of UplinkPath.gridAgentMode taken at class load; getValue reads only this copy.
    */
   private static boolean gridAgentMode = false;

   static
   {
      m_hashEncryptValueMap = new HashMap();
      m_hashEncryptValueMap.put(ENCRYPT_FALSE_STR,new Integer(ENCRYPT_FALSE ));
      m_hashEncryptValueMap.put(ENCRYPT_TRUE_STR, new Integer(ENCRYPT_TRUE));
      m_hashEncryptValueMap.put(ENCRYPT_NA_STR,   new Integer(ENCRYPT_NOT_APPLICABLE));

      /*
       * In grid agent mode the seed for decryption is read from the
       * agent properties. If the seed is not available, a default seed
       * derived from the hostname is used.
       */
      if (UplinkPath.gridAgentMode())
      {
         gridAgentMode = true;
         m_encryptionKey = AgentConfig.getInstance().
                              getProperties().getProperty(AGENT_SEED);
         // Without agentSeed, the seed is the host name followed by its length times 1.5 as a
         // double. A host named abc gives abc4.5, and a null host name falls back to the string
         // Property, giving Property12.0.
         if (m_encryptionKey == null)
         {
            String defEncrKey = null;
            String hName = Hostname.getHostname();
            if (hName == null)
            {
               hName = PROPERTY;
            }

            defEncrKey = (new StringBuffer(hName).append((hName.length() * (1.5)))).toString();
            m_encryptionKey = new String(defEncrKey);
         }
      }
   }

   /**
    * Constructor accepting all relevant properties.
    *
    * @param strName The name of the property.
    * @param strValue The value of the property.
    */
   public TargetProperty(String strName, String strValue)
   {
      m_strName = strName;
      // This constructor leaves the property non-dynamic with encryption NA.
      m_strValue = strValue;
   }

   /** Copy Constructor
    *
    *  @param property reference to TargetProperty object from which we copy
    */
   public TargetProperty(TargetProperty property)
   {
      // Copies the stored value as-is, so an encrypted value stays encrypted in the copy.
      m_strName = property.m_strName;
      m_strValue = property.m_strValue;
      m_bDynamic = property.m_bDynamic;
      m_nEncrypted = property.m_nEncrypted;
   }

   /**
    * Constructor which accepts an attributes object, such as that received from a SAX parser.
    * The object will parse the attributes for the relevant properties.  Note that this does NOT
    * parse the value of the property from an element of the XML document.  It happens to be in
    * the VALUE attribute when dealing with the XML files we care about.
    *
    * @param attrsProperty An attributes object to accept relevant XML attribute properties from.
    *
    * @throws SAXException If any unidentified attributes are received.
    */
   public TargetProperty(Attributes attrsProperty) throws SAXException
   {
      String strAttrName = null;
      Object objEncryptValues = null;

      // See if the attribute is of interest
      for(int x = 0; x < attrsProperty.getLength(); x++)
      {
         // Attribute names are matched on their qualified name, ignoring case, so name and NAME
         // are both accepted.
         strAttrName = attrsProperty.getQName(x);

         if (strAttrName.equalsIgnoreCase(ATTR_NAME))
         {
            m_strName = attrsProperty.getValue(x);
         }
         else if (strAttrName.equalsIgnoreCase(ATTR_VALUE))
         {
            m_strValue = attrsProperty.getValue(x);
         }
         else if (strAttrName.equalsIgnoreCase(ATTR_IS_DYNAMIC))
         {
            // Only TRUE in any case makes the property dynamic; any other value, including an
            // empty one, leaves it false.
            m_bDynamic = attrsProperty.getValue(x).equalsIgnoreCase(ENCRYPT_TRUE_STR);
         }
         else if (strAttrName.equalsIgnoreCase(ATTR_ENCRYPTED))
         {
            // The value is upper-cased before lookup, so true, True and TRUE all map to
            // ENCRYPT_TRUE. Anything outside TRUE, FALSE and NA rejects the whole element.
            String strToken = attrsProperty.getValue(x).toUpperCase();
            Integer encryptInt = (Integer)m_hashEncryptValueMap.get(strToken);
            if (encryptInt == null)
            {
               throw new SAXException("Unexpected value to ENCRYPTION property.");
            }
            m_nEncrypted = encryptInt.intValue();
         }
         else
         {
            // Any attribute other than the four known ones makes the parse fail, so a new
            // attribute needs its own branch here.
            throw new SAXException(new StringBuffer("Unknown Target attribute (")
                                     .append(strAttrName).append(")")
                                     .append(" encountered.").toString());
         }
      }
   }


   /**
    * decrypt the supplied value
    *
    * @param encrValue ascii string which is to be decrypted
    */

   private String decryptValue(final String encrValue)
   {
      byte[]  valBytes = null;
      byte[]  seedBytes = null;
      Crypt   cryptObj = new Crypt();

      // The ascii text is turned into bytes and decrypted with the seed's bytes in the platform
      // charset. trim then strips leading and trailing characters at or below space from the
      // result.
      valBytes   = Utils.asciiStringToByteArray(encrValue);
      seedBytes  = m_encryptionKey.getBytes();

      byte[] decryptedBytes = cryptObj.decryptAsByteArray(valBytes,seedBytes);

      String decrypString = new String(decryptedBytes).trim();

      return decrypString;
   }

   /**
    * Compare this target property object to another property to see if they
    * are the same.
    *
    * @param property The property to compare this one to.
    *
    * @return True If they are the same and false if they are not.
    */
   public boolean equals(TargetProperty property)
   {
      // Takes a TargetProperty rather than Object, so it is used only when the argument's static
      // type is TargetProperty; hash-based collections call Object.equals instead. All four fields
      // must match.
      boolean returnValue = false;

      if (this == null)
      {
         return returnValue;
      }
      else if (property == null)
      {
         return returnValue;
      }

      if (property == this)
      {
         return true;
      }
      // Property does not already equal this

      // Compare the properties
      if (m_strName == null)
      {
         // A null name or value on this side returns false even when the other property's field is
         // also null.
         return returnValue;
      }
      else if (!m_strName.equals(property.m_strName))
      {
         return returnValue;
      }

      if (m_strValue == null)
      {
         return returnValue;
      }
      else if (!m_strValue.equals(property.m_strValue))
      {
         return returnValue;
      }

      if (m_bDynamic != property.m_bDynamic)
      {
         return returnValue;
      }

      if (m_nEncrypted !=  property.m_nEncrypted)
      {
         return returnValue;
      }

      returnValue = true;

      return returnValue;
   }

   /**
    * Gets the name of the property.
    *
    * @return The property's name.
    */
   public final String getName()
   {
      return m_strName;
   }

   /**
    * Gets the value of the property.
    *
    * @return The property's value.
    */
   public final String getValue()
   {
      String val = m_strValue;

      // Decryption happens on every call and never updates the stored field, so toXML still writes
      // the encrypted form.
      if ((m_nEncrypted == ENCRYPT_TRUE)&&gridAgentMode)
      {
         val = decryptValue(m_strValue);
      }

      return val;
   }

   /**
    * Indicates if the property is dynamic or static.
    *
    * @return True if the property is dynamic, false if it is static.
    */
   public final boolean isDynamic()
   {
      return m_bDynamic;
   }

   /**
    * Indicates if the property is encrypted or not.
    *
    * @return One of ENCRYPT_FALSE, ENCRYPT_TRUE or ENCRYPT_NOT_APPLICABLE.
    */
   public final int isEncrypted()
   {
      return m_nEncrypted;
   }

   /**
    * Writes out the object to an XML string.
    *
    * @return The XML in string format.
    */
   public StringBuffer toXML()
   {
      StringBuffer sbXML = new StringBuffer();

      // Create the header
      sbXML.append("<");
      sbXML.append(PROPERTY);
      sbXML.append(" ");

      sbXML.append(XMLOps.makeNVPair(ATTR_NAME, m_strName));
      sbXML.append(XMLOps.makeNVPair(ATTR_VALUE, m_strValue));
      // Writes IS_DYNAMIC as lower-case true or false, which the constructor reads back
      // case-insensitively.
      sbXML.append(XMLOps.makeNVPair(ATTR_IS_DYNAMIC, String.valueOf(m_bDynamic)));

      // Get the string for encryption property, a little messy.
      for (Iterator iter = m_hashEncryptValueMap.keySet().iterator();iter.hasNext();)
      {
         // Each constant maps to exactly one token, so the first match is the only one;
         // ENCRYPT_TRUE is written with the token TRUE.
         String prop = (String)iter.next();
         Integer mapVal = (Integer)m_hashEncryptValueMap.get(prop);
         if (mapVal.intValue() == m_nEncrypted)
         {
            sbXML.append(XMLOps.makeNVPair(ATTR_ENCRYPTED, prop));
            break;
         }
      }

      sbXML.append("/>");
      // Ends each element with the platform line separator, one property per line in the written
      // file.
      sbXML.append(System.getProperty("line.separator"));

      return sbXML;
   }
}
