/*
 * Caches one ResourceBundle per name and formats its patterns with MessageFormat, filling missing
 * arguments with empty strings.
 */
package oracle.sysman.ccr.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The messages of one facility: the resource bundle of that name, whose
 * texts are MessageFormat patterns.
 */
public class MessageBundle
{
  private static final Map s_bundles = new HashMap();

  private final ResourceBundle m_bundle;

  private MessageBundle(String name)
  {
    m_bundle = ResourceBundle.getBundle(name);
  }

  /**
   * Returns the bundle of the given facility name, loaded once.
   */
  public static synchronized MessageBundle getInstance(String name)
  {
    MessageBundle bundle = (MessageBundle) s_bundles.get(name);
    if (bundle == null)
    {
      bundle = new MessageBundle(name);
      // Cached only after getBundle succeeds, so a missing bundle raises MissingResourceException
      // and is looked up again on the next call.
      s_bundles.put(name, bundle);
    }
    return bundle;
  }

  /**
   * Returns the text of the message formatted with the arguments; a
   * placeholder with no argument is left empty.
   *
   * @param bDummy false at every call; not used
   */
  public String getMessage(ResourceID id, boolean bDummy, Object[] args)
  {
    MessageFormat format = new MessageFormat(m_bundle.getString(id.getKey()));
    // The length is the highest argument index plus one: for "{0} failed at {2}" it is 3, args
    // {"x"} become {"x", "", ""} and the result is "x failed at ", while surplus args are dropped.
    Object[] allArgs = new Object[format.getFormatsByArgumentIndex().length];
    Arrays.fill(allArgs, "");
    if (args != null)
      System.arraycopy(args, 0, allArgs, 0, Math.min(args.length, allArgs.length));
    return format.format(allArgs);
  }

  /**
   * Returns the text of a message that takes no arguments.
   */
  public String getMessage(ResourceID id, boolean bDummy)
  {
    return getMessage(id, bDummy, new Object[0]);
  }
}
