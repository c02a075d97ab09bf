/*
 * Builds an in-memory keystore of every X.509 certificate in the configured file on the first
 * successful call, and returns that same instance from then on. A failed call caches nothing, so
 * the next call reads the file again. The method is synchronized so only one thread loads it.
 */
package oracle.sysman.ccr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Iterator;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * The certificates the collector trusts: those in the file that the
 * certificate_file setting of ccr.properties names (a relative name is
 * under ccr/admin/security).
 */
public class TrustedKeystore
{
  private static KeyStore s_keystore = null;

  private TrustedKeystore()
  {
  }

  public static synchronized KeyStore getInstance() throws TrustedKeystoreException
  {
    if (s_keystore != null)
      return s_keystore;

    String name = UplinkSystemConfig.getInstance().getProperty(UplinkSystemConfig.LIVELINK_CERTIFICATE_FILE_PROP);
    if (name == null || name.trim().length() == 0)
      throw new TrustedKeystoreException(UplinkSystemConfig.LIVELINK_CERTIFICATE_FILE_PROP
        + " is not set in ccr.properties");
    File file = new File(name.trim());
    // A relative name is joined under the root state folder and the security path.
    if (!file.isAbsolute())
      file = new File(FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(),
        UplinkPath.SECURITY_PATH, name.trim() }));

    try
    {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading from null creates an empty keystore; setting entries on a keystore that was never
      // loaded throws.
      ks.load(null, null);
      InputStream in = new FileInputStream(file);
      try
      {
        int i = 0;
        // Each certificate gets the alias "trusted" followed by its position, so a file of three
        // gives trusted0, trusted1 and trusted2.
        for (Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator(); it.hasNext();)
          ks.setCertificateEntry("trusted" + i++, (Certificate) it.next());
      }
      finally
      {
        in.close();
      }
      s_keystore = ks;
    }
    catch (IOException e)
    {
      throw new TrustedKeystoreException("Unable to read the certificate file " + file.getPath(), e);
    }
    catch (GeneralSecurityException e)
    {
      throw new TrustedKeystoreException("Unable to load the certificates of " + file.getPath(), e);
    }
    return s_keystore;
  }
}
