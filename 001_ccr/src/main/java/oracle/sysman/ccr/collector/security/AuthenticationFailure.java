/*
 * A CCRException subtype for registration or key failures, optionally keeping the underlying error
 * as its cause.
 */
package oracle.sysman.ccr.collector.security;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the collector is not registered or its key cannot be used.
 */
public class AuthenticationFailure extends CCRException
{
  public AuthenticationFailure(String message)
  {
    super(message);
  }

  public AuthenticationFailure(String message, Throwable cause)
  {
    super(message, cause);
  }
}
