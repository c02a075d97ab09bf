/*
 * Makes random ids by writing the two 64-bit halves of a random UUID as fixed-width hex and
 * upper-casing the 32 digits.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Generates the ids of CMDB instances and configuration item rows.
 */
public class GUID
{
  /**
   * Returns a new unique id: 32 upper case hex digits.
   *
   * @throws UnknownHostException declared for the callers, which treat an id
   *         that cannot be made as a parse failure
   */
  public static String generateGuid() throws UnknownHostException
  {
    UUID uuid = UUID.randomUUID();
    return (hex(uuid.getMostSignificantBits()) + hex(uuid.getLeastSignificantBits())).toUpperCase();
  }

  private static String hex(long bits)
  {
    String s = Long.toHexString(bits);
    // Left-pads to 16 digits so every half is the same width; for example 0xff becomes fourteen
    // zeros followed by ff.
    return "0000000000000000".substring(s.length()) + s;
  }
}
