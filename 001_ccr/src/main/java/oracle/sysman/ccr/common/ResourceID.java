/*
 * Immutable pair that MessageBundle reads: the facility selects the cached bundle and the key
 * selects its pattern; toString gives "facility:key".
 */
package oracle.sysman.ccr.common;

/**
 * Names a message: the resource bundle (facility) and the key in it.
 */
public class ResourceID
{
  private final String m_facility;
  private final String m_key;

  public ResourceID(String facility, String key)
  {
    m_facility = facility;
    m_key = key;
  }

  public String getFacility()
  {
    return m_facility;
  }

  public String getKey()
  {
    return m_key;
  }

  public String toString()
  {
    return m_facility + ":" + m_key;
  }
}
