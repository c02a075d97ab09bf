/*
 * A CCRException subtype with no state of its own: each constructor only forwards the message and,
 * when given, the cause.
 */
package oracle.sysman.ccr.diagnostic.common.exception.diagpkg;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the package is not found.
 */
public class PackageNotFoundException extends CCRException
{
  public PackageNotFoundException(String message)
  {
    super(message);
  }

  public PackageNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
