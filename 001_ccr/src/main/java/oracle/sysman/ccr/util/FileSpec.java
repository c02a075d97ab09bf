/*
 * Static helper that builds file paths from parts; it cannot be instantiated.
 */
package oracle.sysman.ccr.util;

import java.io.File;

/**
 * File name operations.
 */
public class FileSpec
{
  private FileSpec()
  {
  }

  /**
   * Joins the parts with the file separator. Null and empty parts are
   * skipped, so { "home", "", "log" } gives "home/log".
   */
  public static String catfile(String[] parts)
  {
    StringBuffer path = new StringBuffer();
    for (int i = 0; i < parts.length; i++)
    {
      // Skipping empty parts avoids doubled separators; if every part is empty the result is the
      // empty string.
      if (parts[i] == null || parts[i].length() == 0)
        continue;
      if (path.length() > 0)
        path.append(File.separator);
      path.append(parts[i]);
    }
    return path.toString();
  }
}
