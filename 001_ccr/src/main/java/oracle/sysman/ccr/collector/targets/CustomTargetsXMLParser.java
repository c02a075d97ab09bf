/*
 * Walks the file the same way as TargetsXMLParser, but builds CustomTarget objects and passes each
 * finished one to TargetManager.overrideTarget instead of addTarget.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;

/**
 * Reads the user's ccr/config/targets.xml and applies each custom target's
 * state to the discovered target of the same key.
 */
public class CustomTargetsXMLParser extends TargetsXMLParser
{
   Target createTarget(Attributes attrs)
   {
      return new CustomTarget(attrs);
   }

   void handleTarget(Target target)
   {
      TargetManager.getInstance().overrideTarget((CustomTarget)target);
   }
}
