/*
 * Resolves the host name once per JVM and caches it in a static field; the method is synchronized
 * so that concurrent first calls resolve it only once.
 */
package oracle.sysman.ccr.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * The name of this host as the collector reports it.
 */
public class Hostname
{
  private static String s_hostname = null;

  private Hostname()
  {
  }

  /**
   * Returns the oracle.sysman.ccr.hostname setting of ccr.properties, else
   * the local host name ("localhost" when it cannot be found).
   */
  public static synchronized String getHostname()
  {
    if (s_hostname == null)
    {
      s_hostname = UplinkSystemConfig.getInstance().getProperty(UplinkSystemConfig.HOSTNAME_PROP);
      // A blank setting counts as unset; a set value is kept as written, without trimming.
      if (s_hostname == null || s_hostname.trim().length() == 0)
      {
        try
        {
          s_hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
          s_hostname = "localhost";
        }
      }
    }
    return s_hostname;
  }
}
