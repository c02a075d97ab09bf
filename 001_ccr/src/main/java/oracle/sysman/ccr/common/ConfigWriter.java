/*
 * Wraps a Config so its values can be changed while a dirty flag is kept, and reads and writes a
 * properties file given by folder and name. setProperty and remove change the Config and set the
 * flag. persistProperties writes only while the flag is set and never clears it; only
 * setSettingsChanged(false) does.
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

/**
 * Changes the settings of a Config, and reads and writes the user's
 * override file of it.
 */
public class ConfigWriter
{
  private final Config m_config;

  /** Whether a setting changed since the mark was last cleared */
  private boolean m_bSettingsChanged = false;

  public ConfigWriter(Config config)
  {
    m_config = config;
  }

  /**
   * Reads the settings file; empty settings when it does not exist.
   *
   * @throws FileReadException when it cannot be read
   */
  protected Properties loadProperties(String path, String fileName) throws FileReadException
  {
    Properties props = new Properties();
    File file = new File(FileSpec.catfile(new String[] { path, fileName }));
    // A null folder or a missing file gives empty settings rather than an error, so a first run
    // with no user file reads as having no overrides.
    if (path == null || !file.exists())
      return props;
    try
    {
      InputStream in = new FileInputStream(file);
      try
      {
        props.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new FileReadException("Unable to read " + file.getPath(), e);
    }
    return props;
  }

  /**
   * Writes the settings to the file, if a setting changed since the mark
   * was last cleared.
   *
   * @throws FileWriteException when it cannot be written
   */
  protected void persistProperties(String path, String fileName, Properties props)
    throws FileWriteException
  {
    if (!m_bSettingsChanged)
      return;
    File file = new File(FileSpec.catfile(new String[] { path, fileName }));
    try
    {
      // FileOutputStream replaces the file's contents and does not create missing folders, so a
      // missing folder ends as FileWriteException.
      OutputStream out = new FileOutputStream(file);
      try
      {
        props.store(out, null);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      throw new FileWriteException("Unable to write " + file.getPath(), e);
    }
  }

  /**
   * Sets the setting in the Config, and as a system property when asked.
   *
   * @return true: the writer keeps it in its user settings too, even when
   *         the merged value is the same
   */
  protected boolean setProperty(String name, String value, boolean bSystemProp)
  {
    m_config.setProperty(name, value, bSystemProp);
    m_bSettingsChanged = true;
    // Always returns true, and marks a change even when the new value equals the current one.
    return true;
  }

  /**
   * Removes the setting from the Config, and the system property when asked.
   */
  protected void remove(String name, boolean bSystemProp)
  {
    m_config.remove(name, bSystemProp);
    // Marks a change even when the name was not set.
    m_bSettingsChanged = true;
  }

  protected boolean getSettingsChanged()
  {
    return m_bSettingsChanged;
  }

  protected void setSettingsChanged(boolean bChanged)
  {
    m_bSettingsChanged = bChanged;
  }
}
