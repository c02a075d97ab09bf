/*
 * Holds one command-line qualifier as an immutable name and value; Collector builds one per
 * argument and keys its map by the name. A null value means the qualifier had no '='; an empty
 * value means -name=.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * A qualifier given on the command line as -name or -name=value.
 */
public class CommandQualifier
{
  private final String m_name;
  private final String m_value;

  /**
   * @param value everything after the first '=', or null without one
   */
  public CommandQualifier(String name, String value)
  {
    m_name = name;
    m_value = value;
  }

  public String getQualifierName()
  {
    return m_name;
  }

  /**
   * Returns the value, or null when the qualifier was given without '='.
   */
  public String getQualifierValue()
  {
    return m_value;
  }
}
