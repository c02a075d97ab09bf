package oracle.sysman.ccr.common;

import java.io.IOException;
import java.util.Enumeration;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * This class maintains the (read-only) access to values of the collector
 * configuration file (collector.properties), using the default configuration
 * directory and the user override directory.
 */
public class UplinkHomeConfig extends Config
{

  private static final String OVERRIDE_PROPERTY = "CCR_CONFIG";
  private static String       DEFAULT_PATH      = null;
  private static volatile Config m_instance     = null;
  static String               USER_OVERRIDE_PATH
                                                = null;
 
  static final String         FILENAME          = "collector.properties";

  public static final String  ORACLE_HOME_PROP  = "ORACLE_HOME";

  public final static String  PERLBIN_PROP      = "perlBin";

  public final static String  SCRIPTSDIR_PROP      = "scriptsDir";


  public final static String  GENTEMPLATE_PROP      = "generateTemplate";
  /**
   * Is auto-update enabled
   */
  public static final String AUTOUPDATE_ENABLED=
          "ccr.autoupdate";

  /**
   * Property indicates to fail when first error happens
   */
  public final static String  DEV_FAIL_ON_1ST_ERROR  = 
                            "ccr.fail_on_error";

  /**
   * Connection timeout property
   */
  public static final String  CONNECTION_TIMEOUT_PROP  = 
                            "ccr.netmgr.timeout.connect";
  /**
   * Read timeout property
   */
  public static final String  READ_TIMEOUT_PROP = 
                           "ccr.netmgr.timeout.read";

  /**
   * registration timeout property
   */
  public static final String  REGISTER_TIMEOUT_PROP = 
                           "ccr.netmgr.timeout.register";

  /**
   * Process execution timeout property
   */
  public final static String PROCESS_TIMEOUT_PROP = "ccr.process.timeout";

  /**
   * Signer of the user agreement
   */
  public static final String AGREEMENT_SIGNER_PROP = "ccr.agreement_signer";

  /**
   * Collector's log file
   */
  public static final String  COLLECTOR_LOG_FILE = 
                                  "log4j.appender.Rolling.File";

  /**
   * Running agent in disconnected mode?
   */
  public static final String LIVELINK_DISCONNECTED_PROP = "ccr.disconnected";

  /**
   * Destination for download files
   */
  public static final String DOWNLOAD_DESTINATION="ccr.download_dest";

  

  /**
   * DEFAULT_PATH stays the relative "config" when the root state directory is null or blank, and
   * USER_OVERRIDE_PATH then stays null. Both are set only when the trimmed root is non-empty.
   */
  static
  {
    /* Load Uplink Home Dir Config file. */
    DEFAULT_PATH = "config";
    String rootDir = AgentConfig.getRootStateDir();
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

  private UplinkHomeConfig() throws IOException
  {
    super(FILENAME, DEFAULT_PATH, USER_OVERRIDE_PATH, OVERRIDE_PROPERTY);
  }


  /**
   * Lazily built single instance. The outer null check skips the lock once it is built. The inner
   * check stops a thread that waited on the lock from building a second one.
   */
  public static Config getInstance()
  {

    if (m_instance == null)
    {
      synchronized (UplinkHomeConfig.class)
      {
        if (m_instance == null)
          try
          {
            // A load failure leaves m_instance null, so a later call tries again.
            m_instance = new UplinkHomeConfig();
          }
          catch (IOException e)
          {
            // The IOException is rethrown unchecked, so callers of getInstance need no catch.
            throw new IllegalStateException(
                    "Unable to load config properties (collector.properties) "
                            + e.getMessage());
          }
      }
    }
    return m_instance;
  }

  /**
   * Prints each property name with the value getProperty resolves for it, one "key=value" per
   * line.
   */
  public static void main(String argv[])
  {
    Config config = UplinkHomeConfig.getInstance();
    for (Enumeration p = config.getProperties().propertyNames(); p
            .hasMoreElements();)
    {
      String key = (String) p.nextElement();
      System.out.println(key + "=" + config.getProperty(key));
    }
  }
}
