/*
 * Reports a trusted certificate file that is unset, unreadable or not parsable, as TrustedKeystore
 * throws it.
 */
package oracle.sysman.ccr.util;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the trusted keystore cannot be loaded.
 */
public class TrustedKeystoreException extends CCRException
{
  public TrustedKeystoreException(String message)
  {
    super(message);
  }

  public TrustedKeystoreException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
