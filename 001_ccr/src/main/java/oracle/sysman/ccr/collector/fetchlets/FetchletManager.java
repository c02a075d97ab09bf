package oracle.sysman.ccr.collector.fetchlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * Singleton to handle fetchlets
 *
 */
public class FetchletManager
{
  /**
   * file containing registration
   */
  static final String FETCHLETS_REG = "fetchlets.reg";

  /**
   * The fetchlet lookup table, loaded from fetchlets.reg in the config directory
   */
  Properties m_propFetchlets = null;

  /**
   * instance of fetchletmgr
   */
  static FetchletManager m_managerFetchlets = null;

  /**
   * Private Constructor.
   */
  private FetchletManager() throws FileNotFoundException, IOException
  {
    FileInputStream propInStrm = null;
    File propFile = null;

    // The registry is read from <root state dir>/<default config path>/fetchlets.reg.
    propFile = new File(FileSpec.catfile(new String[]{AgentConfig.getRootStateDir(), UplinkPath.DEFAULT_CONFIG_PATH,
                                                   FETCHLETS_REG}));
    // If the file is missing this throws, getInstance leaves m_managerFetchlets null, and the next
    // call tries again.
    propInStrm = new FileInputStream(propFile);

    try
    {
      m_propFetchlets = new Properties();
      m_propFetchlets.load(propInStrm);
    }
    finally
    {
      try { propInStrm.close(); } catch (IOException e) {}
    }
  }

  /**
   * Gets the an instance of the given fetchlet.
   */
  public Fetchlet getFetchlet(String sFetchletName) throws FetchletException
  {
    String sClassName = null;
    Fetchlet f = null;
    Class fetchletClass = null;

    // Each registry entry maps a fetchlet name to a fully qualified class name.
    sClassName = m_propFetchlets.getProperty(sFetchletName);

    if (sClassName == null)
    {
      throw new FetchletException("Fetchlet " + sFetchletName + " not found");
    }

    try
    {
      // A new fetchlet object is created on every call; instances are not cached or shared.
      fetchletClass = Class.forName(sClassName);
      Object oFetchlet = fetchletClass.newInstance();
      if (oFetchlet instanceof Fetchlet)
      {
        f = (Fetchlet) oFetchlet;
      }
      else
      {
        throw new FetchletException("Fetchlet " + sFetchletName + " does not implement the Fetchlet interface.");
      }
    }
    catch (ClassNotFoundException cnf)
    {
      throw new FetchletException("Class " + sClassName + " unable to be loaded, class not found");
    }
    catch (InstantiationException e)
    {
      throw new FetchletException("Unable to instantiate the fetchlet class", e);
    }
    catch (IllegalAccessException e)
    {
      // Thrown when the class or its no-argument constructor is not accessible.
      throw new FetchletException(e);
    }

    return f;
  }

  /**
   * Gets the only instance of this singleton class.
   */
  public static synchronized FetchletManager getInstance() throws FileNotFoundException, IOException
  {

    // Synchronized, so concurrent first calls build and load the registry only once.
    if (m_managerFetchlets == null)
    {
      m_managerFetchlets = new FetchletManager();
    }

    return m_managerFetchlets;
  }

  /**
   * is present in properties
   */
  public boolean isValidFetchlet(String fetchletName)
  {
    boolean rc = false;
    // try to retrieve fetchletClassName using passed in fetchletName
    String fetchletClassName = m_propFetchlets.getProperty(fetchletName);
    // A name mapped to an empty class name counts as not registered.
    if (fetchletClassName != null && !fetchletClassName.equals(""))
    {
      // fetchletName is valid since it appears in the properties file and is not blank
      rc = true;
    }
    return rc;
  }
}
