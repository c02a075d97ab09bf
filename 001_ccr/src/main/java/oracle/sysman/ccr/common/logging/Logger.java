/*
 * getInstance runs configure before building each wrapper, so the first logger obtained anywhere
 * decides the log4j setup. That setup reads the properties from UplinkHomeConfig and the root
 * state directory from AgentConfig. Logging calls that take a ResourceID format their text through
 * MessageBundle before log4j sees it. Because of that, a missing bundle or key throws
 * MissingResourceException from the log call, even when its level is off.
 */
package oracle.sysman.ccr.common.logging;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.ResourceID;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.util.FileSpec;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * The collector's logger over log4j. Unless the program configured log4j
 * itself, it is configured once, from the log4j.* keys of
 * collector.properties; a relative log file name is taken under the root
 * state directory. Messages given by ResourceID are logged
 * as their bundle text.
 */
public class Logger
{
  public static final Level DEBUG = Level.DEBUG;
  public static final Level INFO = Level.INFO;
  public static final Level WARN = Level.WARN;
  public static final Level ERROR = Level.ERROR;

  private static boolean s_configured = false;

  private final org.apache.log4j.Logger m_logger;

  private Logger(Class cls)
  {
    m_logger = org.apache.log4j.Logger.getLogger(cls);
  }

  /**
   * Returns the logger of the class, configuring log4j on first use.
   */
  public static Logger getInstance(Class cls)
  {
    configure();
    // A new wrapper on each call, while log4j itself returns the same underlying logger for the
    // same class.
    return new Logger(cls);
  }

  private static synchronized void configure()
  {
    // configured once, and not over a configuration the program made itself
    if (s_configured || LogManager.getRootLogger().getAllAppenders().hasMoreElements())
      return;
    // Set before the settings are read, so when they cannot be read, configure does not try again
    // on later calls.
    s_configured = true;

    Properties config;
    try
    {
      config = UplinkHomeConfig.getInstance().getProperties();
    }
    catch (IllegalStateException e)
    {
      // no collector.properties: log4j stays unconfigured
      return;
    }

    Properties log4jProps = new Properties();
    for (Enumeration e = config.propertyNames(); e.hasMoreElements();)
    {
      String key = (String) e.nextElement();
      // Only log4j keys pass to PropertyConfigurator; the other collector settings stay out of the
      // log4j configuration.
      if (key.startsWith("log4j."))
        log4jProps.setProperty(key, config.getProperty(key));
    }

    String logFile = log4jProps.getProperty(UplinkHomeConfig.COLLECTOR_LOG_FILE);
    if (logFile != null && !new File(logFile).isAbsolute())
    {
      // For example, a value logs/ccr.log becomes that path joined under the root state directory,
      // while an absolute value is kept as it is.
      log4jProps.setProperty(UplinkHomeConfig.COLLECTOR_LOG_FILE,
        FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), logFile }));
    }
    PropertyConfigurator.configure(log4jProps);
  }

  public boolean isEnabledFor(Level level)
  {
    return m_logger.isEnabledFor(level);
  }

  public boolean isDebugEnabled()
  {
    return m_logger.isDebugEnabled();
  }

  public void debug(String msg)
  {
    m_logger.debug(msg);
  }

  public void info(ResourceID id, Object[] args)
  {
    m_logger.info(getText(id, args));
  }

  public void warn(ResourceID id, Object[] args)
  {
    m_logger.warn(getText(id, args));
  }

  public void error(ResourceID id, Object[] args)
  {
    m_logger.error(getText(id, args));
  }

  public void error(ResourceID id, Throwable t)
  {
    // No arguments are given, so every placeholder in the pattern prints empty.
    m_logger.error(getText(id, null), t);
  }

  public void error(ResourceID id, Object[] args, Throwable t)
  {
    m_logger.error(getText(id, args), t);
  }

  public void error(Throwable t)
  {
    m_logger.error(t.getMessage(), t);
  }

  private static String getText(ResourceID id, Object[] args)
  {
    return MessageBundle.getInstance(id.getFacility()).getMessage(id, false, args);
  }
}
