/*
 * Keeps only the numeric value of a country code entry; the code and the names passed in are not
 * stored.
 */
package oracle.sysman.ccr.collector.countryCodes;

/**
 * One entry of the country code table: an ISO 3166 code and its numeric value.
 */
public class CountryCode
{
  private int m_value;

  /**
   * @param code      the two-letter code
   * @param numeric   the numeric code
   * @param name      the country name
   * @param altName   the alternate country name
   * @throws NumberFormatException if the numeric code is not a number
   */
  public CountryCode(String code, String numeric, String name, String altName)
  {
    // Parsing happens here, so a bad numeric string makes the constructor fail with
    // NumberFormatException.
    m_value = Integer.parseInt(numeric);
  }

  /**
   * @return the numeric code
   */
  public int getValue()
  {
    return m_value;
  }
}
