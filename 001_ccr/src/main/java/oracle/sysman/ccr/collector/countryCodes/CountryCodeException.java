/*
 * A CCRException subtype for country code failures, carrying a message and optionally the
 * underlying cause.
 */
package oracle.sysman.ccr.collector.countryCodes;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the country codes cannot be read or used.
 */
public class CountryCodeException extends CCRException
{
  public CountryCodeException(String message)
  {
    super(message);
  }

  public CountryCodeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
