package oracle.sysman.ccr.diagnostic.common.exception.diagpkg;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Thrown when the package changed since its upload began.
 */
public class PackageModifiedException extends CCRException
{
  public PackageModifiedException(String message)
  {
    super(message);
  }

  public PackageModifiedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
