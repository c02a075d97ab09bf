/*
 * A SAX handler that builds one target at a time: a Target start creates it, Property elements add
 * to it, and the Target end tag passes it to handleTarget. createTarget and handleTarget are the
 * hooks that CustomTargetsXMLParser overrides.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a targets.xml file, &lt;Targets&gt;&lt;Target TYPE= NAME=&gt;&lt;Property
 * NAME= VALUE=/&gt;...&lt;/Target&gt;...&lt;/Targets&gt;, and adds each target
 * to the TargetManager.
 */
public class TargetsXMLParser extends DefaultHandler
{
   /** The target whose element is being read. */
   private Target m_target = null;

   public void startElement(String uri, String localName, String qName, Attributes attrs)
      throws SAXException
   {
      if (qName.equals(Target.TARGET))
      {
         // A new Target start replaces any target still open without passing it to handleTarget.
         m_target = createTarget(attrs);
      }
      else if (qName.equals(TargetProperty.PROPERTY) && (m_target != null))
      {
         // Property elements outside a Target are ignored, because m_target is null there.
         m_target.addProperty(new TargetProperty(attrs));
      }
   }

   public void endElement(String uri, String localName, String qName)
   {
      if (qName.equals(Target.TARGET) && (m_target != null))
      {
         handleTarget(m_target);
         // Cleared so that Property elements after the end tag are not attached to the finished
         // target.
         m_target = null;
      }
   }

   /**
    * Creates the target of a Target element.
    */
   Target createTarget(Attributes attrs)
   {
      return new Target(attrs);
   }

   /**
    * Hands a target read whole to the TargetManager.
    */
   void handleTarget(Target target)
   {
      TargetManager.getInstance().addTarget(target);
   }
}
