/*
 * Builds XML text by string concatenation: the declaration, start and end tags, and escaped
 * attributes.
 */
package oracle.sysman.ccr.util;

/**
 * Helpers for writing XML text.
 */
public class XMLOps
{
  private XMLOps()
  {
  }

  /**
   * Returns the XML declaration, marked standalone when asked.
   */
  public static String createXMLDirective(boolean bStandalone)
  {
    // True gives <?xml version="1.0" standalone="yes"?>.
    return "<?xml version=\"1.0\"" + (bStandalone ? " standalone=\"yes\"" : "") + "?>";
  }

  public static String getStartTag(String name)
  {
    return "<" + name + ">";
  }

  public static String getEndTag(String name)
  {
    return "</" + name + ">";
  }

  /**
   * Returns the attribute NAME="value" with the value escaped, followed by
   * a space. A null value is written empty.
   */
  public static String makeNVPair(String name, String value)
  {
    StringBuffer sb = new StringBuffer(name).append("=\"");
    if (value != null)
    {
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        // All five predefined entities are escaped, so a value cannot end the quoted attribute:
        // "a<b" becomes a&lt;b.
        switch (c)
        {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
        }
      }
    }
    // The trailing space lets pairs be appended one after another, e.g. NAME="x" SIZE="1" .
    return sb.append("\" ").toString();
  }
}
