/*
 * Orders dotted numeric version strings by comparing each part as a long, and counts missing parts
 * in the shorter version as zeros.
 */
package oracle.sysman.ccr.collector.softwareMgr;

/**
 * Compares dotted numeric component versions such as "10.2.0.4".
 */
public class ComponentVersion
{
  /**
   * Compares two versions part by part; a missing part counts as 0, so
   * "1.0" equals "1".
   *
   * @return a negative number, zero or a positive number as version1 is
   *         lower than, equal to or higher than version2; a negative number
   *         when either is null (an open end of a range)
   * @throws InvalidComponentVersionException when a part is not a number
   */
  public static int compare(String version1, String version2) throws InvalidComponentVersionException
  {
    // A null on either side gives -1, so compare(null, "1"), compare("1", null) and compare(null,
    // null) all return -1.
    if (version1 == null || version2 == null)
    {
      return -1;
    }

    // split drops trailing empty strings, so "1.2." compares like "1.2"; an empty inner part, as
    // in "1..2", reaches parsePart as "" and is rejected.
    String[] parts1 = version1.split("\\.");
    String[] parts2 = version2.split("\\.");

    for (int i = 0; i < Math.max(parts1.length, parts2.length); i++)
    {
      long part1 = (i < parts1.length) ? parsePart(parts1[i], version1) : 0;
      long part2 = (i < parts2.length) ? parsePart(parts2[i], version2) : 0;
      if (part1 != part2)
      {
        return (part1 < part2) ? -1 : 1;
      }
    }
    return 0;
  }

  private static long parsePart(String part, String version) throws InvalidComponentVersionException
  {
    try
    {
      // trim lets " 4" parse; a part too large for a long also throws NumberFormatException and is
      // reported as an invalid version.
      return Long.parseLong(part.trim());
    }
    catch (NumberFormatException e)
    {
      throw new InvalidComponentVersionException("Invalid component version " + version, e);
    }
  }
}
