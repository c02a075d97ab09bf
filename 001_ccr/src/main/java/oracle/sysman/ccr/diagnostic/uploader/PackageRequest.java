/*
 * Turns one piece of a package into a request body, building the XML once in the constructor and
 * returning it unchanged from toString.
 */
package oracle.sysman.ccr.diagnostic.uploader;

import java.util.Arrays;
import java.util.Base64;

/**
 * The request that carries one piece of a diagnostic package: its offset
 * in the package and its bytes, Base64 encoded.
 */
public class PackageRequest extends Request
{
  /** The piece as request XML */
  private String m_xmlRequest = null;

  /**
   * Constructor for a package piece request.
   *
   * @param offset  The offset of the piece in the package.
   * @param data    The buffer holding the piece.
   * @param length  The number of bytes of the piece in data.
   */
  public PackageRequest(long offset, byte[] data, int length)
  {
    m_xmlRequest = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                   "<PACKAGE_PIECE OFFSET=\"" + offset + "\">" +
                   Base64.getEncoder().encodeToString(Arrays.copyOf(data, length)) +
                   "</PACKAGE_PIECE>";
  }

  /**
   * Returns the package piece request XML.
   *
   * @returns The package piece request XML.
   */
  public String toString()
  {
    return m_xmlRequest;
  }
}
