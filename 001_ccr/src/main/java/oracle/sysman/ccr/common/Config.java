/*
 * Merges up to three properties files into one Properties object in a fixed order, with each later
 * file overwriting any keys it repeats, then can publish the result as system properties.
 * Subclasses call a constructor, and readers use the typed getProperty overloads. ConfigWriter, in
 * the same package, changes values through setProperty and remove, which can keep the system
 * properties in step.
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

/**
 * Read access to a settings file: the default file, with the user's
 * override file of the same name loaded over it, and then the file that a
 * system property names.
 */
public class Config
{
  /** The merged settings */
  private final Properties m_props = new Properties();

  /**
   * @param fileName the settings file name
   * @param defaultPath the folder of the default file, which must exist
   * @param userOverridePath the folder of the user's override file, or null
   * @param overrideProperty a system property naming one more override file
   */
  protected Config(String fileName, String defaultPath, String userOverridePath,
                   String overrideProperty) throws IOException
  {
    this(fileName, defaultPath, userOverridePath, overrideProperty, false);
  }

  /**
   * @param bSystemProps also set each setting as a Java system property,
   *        unless the program was given that property
   */
  protected Config(String fileName, String defaultPath, String userOverridePath,
                   String overrideProperty, boolean bSystemProps) throws IOException
  {
    // Loaded first and with no existence check, so a missing default file raises
    // FileNotFoundException out of the constructor; for a key a, default a=1, user a=2 and named
    // file a=3 end as a=3.
    load(new File(FileSpec.catfile(new String[] { defaultPath, fileName })));

    if (userOverridePath != null)
    {
      File userFile = new File(FileSpec.catfile(new String[] { userOverridePath, fileName }));
      if (userFile.exists())
        load(userFile);
    }

    String overrideFile = System.getProperty(overrideProperty);
    // Unlike the user file, this file is opened without checking that it exists, so a property
    // naming a missing file makes the constructor fail.
    if (overrideFile != null)
      load(new File(overrideFile));

    if (bSystemProps)
    {
      for (Enumeration e = m_props.propertyNames(); e.hasMoreElements();)
      {
        String name = (String) e.nextElement();
        // A property the program was already given, for example with -D, keeps its own value over
        // the file's.
        if (System.getProperty(name) == null)
          System.setProperty(name, m_props.getProperty(name));
      }
    }
  }

  private void load(File file) throws IOException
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

  /**
   * Returns the value of the setting, or null when it is not set.
   */
  public String getProperty(String name)
  {
    return m_props.getProperty(name);
  }

  /**
   * Returns the setting as a boolean, or the default when it is not set.
   */
  public boolean getProperty(String name, boolean defaultValue)
  {
    String value = m_props.getProperty(name);
    // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false rather than
    // the default.
    return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }

  /**
   * Returns the setting as an int, or the default when it is not set or not
   * a number.
   */
  public int getProperty(String name, int defaultValue)
  {
    String value = m_props.getProperty(name);
    try
    {
      // Surrounding blanks are trimmed, so " 42 " gives 42, while "4x" reaches the catch and
      // returns the default.
      return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  /**
   * Returns the merged settings.
   */
  public Properties getProperties()
  {
    // Returns the live object, not a copy, so changes made through it show in every later
    // getProperty.
    return m_props;
  }

  /**
   * Sets a setting, and as a system property too when asked.
   */
  void setProperty(String name, String value, boolean bSystemProp)
  {
    m_props.setProperty(name, value);
    if (bSystemProp)
      System.setProperty(name, value);
  }

  /**
   * Removes a setting, and the system property too when asked.
   */
  void remove(String name, boolean bSystemProp)
  {
    m_props.remove(name);
    if (bSystemProp)
      System.clearProperty(name);
  }
}
