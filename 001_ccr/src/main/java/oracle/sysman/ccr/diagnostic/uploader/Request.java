package oracle.sysman.ccr.diagnostic.uploader;

/**
 * A request to the diagnostic upload server. Its string form is the
 * request body that UploadConnection sends.
 */
public abstract class Request
{
  /**
   * Returns the request body.
   *
   * @returns The request body.
   */
  public abstract String toString();
}
