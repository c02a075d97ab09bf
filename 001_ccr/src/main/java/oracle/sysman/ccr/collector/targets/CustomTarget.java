/*
 * Gives targets read from the user's file their own type, so they can be passed to
 * TargetManager.overrideTarget; Target's constructor sets their state.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;

/**
 * A target as the user customized it in ccr/config/targets.xml (for
 * example disabled); it overrides the state of the discovered target.
 */
public class CustomTarget extends Target
{
   private static final long serialVersionUID = -2731580634431958820L;

   CustomTarget(Attributes attrs)
   {
      super(attrs);
   }
}
