/*
 * Gives read access to the system settings in ccr.properties through one lazily created shared
 * instance. It combines a default configuration directory with a user override directory, both
 * derived by the static initializer from the agent root state directory. The constants are
 * property keys read from this file: endpoint, support and country identifiers, host, platform,
 * library path and proxy settings. UplinkSystemConfigWriter reuses the file name and the override
 * path to write changes back.
 */
package oracle.sysman.ccr.common;

import java.io.IOException;
import java.util.Enumeration;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * This class maintains the (read-only) access to values of the system
 * configuration file (ccr.properties), using the default configuration
 * directory and the user override directory.
 */
public class UplinkSystemConfig extends Config
{

  private static final String OVERRIDE_PROPERTY = "CCR_SYSTEM_CONFIG";
  private static String       DEFAULT_PATH      = null;
  private static volatile Config m_instance     = null;
  static String               USER_OVERRIDE_PATH
                                                = null;
 
  static final String         FILENAME          = "ccr.properties";

  /**
   * Specifies endpoint name, where to send documents.
   */
  public static final String  LIVELINK_ENDPOINT_PROP = "ccr.endpoint";

  /** 
   * Certificate file of the endpoint.
   */
  public static final String  LIVELINK_CERTIFICATE_FILE_PROP = "certificate_file";

  /**
   * Support ID.
   */
  public static final String  LIVELINK_SUPPORTID_PROP = "ccr.support_id";

  /**
   * Metalink user Id.
   */
  public static final String LIVELINK_METALINKID_PROP  = "ccr.metalink_id";
  
  /**
   * Country code
   */
  public static final String  LIVELINK_COUNTRYCODE_PROP  = "ccr.country_code";
  public static final String  HOSTNAME_PROP         = "oracle.sysman.ccr.hostname";

  public final static String  PLATFORM_PROP         = "os.name";

  public final static String  LD_SHLIB_PROP         = "SHLIB_VAR";

  public static final String  PROXY_USER            = "http.proxyUser";
  public static final String  PROXY_PASSWORD        = "http.proxyPassword";
  public static final String  PROXY_HOST            = "http.proxyHost";
  public static final String  PROXY_PORT            = "http.proxyPort";

  /**
   * Keys that UplinkSystemConfigWriter uses to store the random seed for the proxy password and
   * whether the stored password is currently encrypted.
   */
  public static final String  CCR_PROXY_PSWD_SEED   = "ccr.proxypswd.seed";
  public static final String  PROXY_PSWD_ENCRYPTED  = "ccr.proxyPaswdEncrypted";

  static
  {
    /* Load Uplink System Dir Config file. */
    DEFAULT_PATH = "config";
    String rootDir = AgentConfig.getRootStateDir();
    // With no usable root (null, or blank after trimming), the default stays the relative "config"
    // and the override path stays null. A root such as " /x " is trimmed to "/x" before both paths
    // are joined under it.
    if (rootDir != null)
    {
      rootDir = rootDir.trim();
      if (rootDir.length() != 0)
      {
        DEFAULT_PATH = FileSpec.catfile(new String[] { rootDir,
          UplinkPath.DEFAULT_CONFIG_PATH });
        USER_OVERRIDE_PATH = FileSpec.catfile(new String[] { rootDir,
          UplinkPath.CONFIG_PATH });
      }
    }
  }

  private UplinkSystemConfig() throws IOException
  {
    super(FILENAME, DEFAULT_PATH, USER_OVERRIDE_PATH, OVERRIDE_PROPERTY, true);
  }


  public static Config getInstance()
  {

    // Double-checked locking: the volatile field lets the unlocked check see a fully built
    // instance, and the second check inside the lock stops two threads from each creating one.
    if (m_instance == null)
    {
      synchronized (UplinkSystemConfig.class)
      {
        if (m_instance == null)
          try
          {
            m_instance = new UplinkSystemConfig();
          }
          catch (IOException e)
          {
            // A failed load surfaces as an unchecked exception, so callers of getInstance need no
            // IOException handling, and the message names the file.
            throw new IllegalStateException(
                    "Unable to load config properties (ccr.properties) "
                            + e.getMessage());
          }
      }
    }
    return m_instance;
  }

  public static void main(String argv[])
  {
    Config config = getInstance();
    for (Enumeration p = config.getProperties().propertyNames(); p
            .hasMoreElements();)
    {
      String key = (String) p.nextElement();
      System.out.println(key + "=" + config.getProperty(key));
    }
  }
}
