/*
 * Both constructors forward their arguments to the matching CCRException constructor; nothing else
 * is stored or overridden here.
 */
package oracle.sysman.ccr.diagnostic.common.exception.diagpkg;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the package cannot be read.
 */
public class PackageAccessException extends CCRException
{
  public PackageAccessException(String message)
  {
    super(message);
  }

  public PackageAccessException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
