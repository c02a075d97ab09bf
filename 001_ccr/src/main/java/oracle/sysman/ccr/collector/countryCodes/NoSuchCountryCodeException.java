/*
 * A CountryCodeException subtype, so callers can catch unknown codes apart from other country code
 * failures.
 */
package oracle.sysman.ccr.collector.countryCodes;

/**
 * Thrown when a country code is unknown.
 */
public class NoSuchCountryCodeException extends CountryCodeException
{
  public NoSuchCountryCodeException(String message)
  {
    super(message);
  }

  public NoSuchCountryCodeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
