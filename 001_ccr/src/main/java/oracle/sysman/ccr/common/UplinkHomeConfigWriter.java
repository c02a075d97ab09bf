/*
 * Provides one shared writer for collector.properties. It starts from the read-only
 * UplinkHomeConfig values and keeps a separate set loaded from the user override directory. Each
 * accepted change or removal is mirrored into that set, which persistProperties writes back to the
 * override directory.
 */
package oracle.sysman.ccr.common;

import java.util.Properties;

public class UplinkHomeConfigWriter extends ConfigWriter
{

  private Properties m_homeUserProps = null;
    
  private static volatile ConfigWriter m_instance = null;
  
  private UplinkHomeConfigWriter() throws FileReadException
  {
    super(UplinkHomeConfig.getInstance());
    
    // Only the entries from the override directory are held here, and these are what
    // persistProperties later writes.
    m_homeUserProps = loadProperties(UplinkHomeConfig.USER_OVERRIDE_PATH, 
                                     UplinkHomeConfig.FILENAME);
  }

  public static ConfigWriter getInstance() throws FileReadException
  {
    
    if (m_instance == null)
    {
      synchronized (UplinkSystemConfig.class)
      {
        if (m_instance == null)
        {
          m_instance = new UplinkHomeConfigWriter();
        }
      }
    }
    return m_instance;
  }
  
    
  public void persistProperties() throws FileWriteException
  {
    super.persistProperties(UplinkHomeConfig.USER_OVERRIDE_PATH, 
                            UplinkHomeConfig.FILENAME,
                            m_homeUserProps);
  }


  public void removeProperty(String name)
  {
    // remove property from configuration properties (incl. default)
    super.remove(name, false);
    // remove property from user properties
    m_homeUserProps.remove(name);
  }

  public void setProperty(String name, String value)
  { 
    // The user copy is updated only when the parent accepts the change, which keeps it in step
    // with the merged configuration.
    if (super.setProperty(name, value, false))
    {
      // set property in user properties
      m_homeUserProps.setProperty(name, value);
    }
  }
  
}
