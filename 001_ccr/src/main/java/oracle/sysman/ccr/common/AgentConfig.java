/*
 * Loads the agent's settings file once into a lazily built singleton, and works out the folder
 * that the collector's state lives under. The constructor reads the file found by joining
 * getRootStateDir, UplinkPath.AGENT_CONFIG_PATH and emd.properties. Because of that,
 * getRootStateDir must already give an answer when getInstance is first called.
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * The settings of the agent the collector runs in (grid agent mode), and
 * the root of the collector's state.
 */
public class AgentConfig
{
  private static final String EMD_PROPERTIES = "emd.properties";

  /**
   * Set only after a constructor call finishes, so a read failure leaves it null and the next
   * getInstance call tries the file again.
   */
  private static AgentConfig s_instance = null;

  private final Properties m_props = new Properties();

  private AgentConfig()
  {
    File file = new File(FileSpec.catfile(new String[] { getRootStateDir(),
      UplinkPath.AGENT_CONFIG_PATH, EMD_PROPERTIES }));
    if (file.exists())
    {
      try
      {
        InputStream in = new FileInputStream(file);
        try
        {
          m_props.load(in);
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        // An unchecked exception, so callers of getInstance are not forced to handle a read
        // failure; the message keeps the path and the cause's text.
        throw new IllegalStateException("Unable to read " + file.getPath() + ": " + e.getMessage());
      }
    }
  }

  public static synchronized AgentConfig getInstance()
  {
    if (s_instance == null)
      s_instance = new AgentConfig();
    return s_instance;
  }

  /**
   * Returns the agent's settings (sysman/config/emd.properties under the
   * root); empty when the file does not exist.
   */
  public Properties getProperties()
  {
    return m_props;
  }

  /**
   * Returns the root of the collector's state: ORACLE_HOME, or in grid agent
   * mode the EMSTATE system property when it is set.
   */
  public static String getRootStateDir()
  {
    String emState = System.getProperty("EMSTATE");
    if (UplinkPath.gridAgentMode() && emState != null)
      return emState;
    return System.getProperty(UplinkHomeConfig.ORACLE_HOME_PROP);
  }
}
