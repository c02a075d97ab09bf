/*
 * Checks how the collector's settings are layered and written back. setUp writes the user's
 * collector.properties and a second file named by CCR_CONFIG, whose timeout overrides the user's.
 * The home config and its writer are then checked against the defaults, both files, and what the
 * writer saves. The proxy test writes ccr.properties with a clear proxy password and runs the test
 * command through a ContentReceiver acting as the proxy. It then follows the password through the
 * system writer's saves, a new start and its removal.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.util.crypt.Crypt;

import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ContentReceiver;

/**
 * The settings' layering and the two settings writers.
 */
public class SettingsTest
{
  private static File s_config;

  @BeforeClass
  public static void setUp() throws Exception
  {
    // The user's file sets timeout 30 and signer me. The override sets only timeout 5, so the
    // signer must come through from the user's file.
    s_config = new File(TestHome.create(), "ccr/config");
    File override = File.createTempFile("ccr", ".properties");
    write(new File(s_config, "collector.properties"), "ccr.process.timeout", "30", "ccr.agreement_signer", "me");
    write(override, "ccr.process.timeout", "5");
    // CCR_CONFIG is set before any config is fetched in this class, so the override is in place
    // when the home config first loads.
    System.setProperty("CCR_CONFIG", override.getPath());
  }

  /** Defaults, then the user's file, then the CCR_CONFIG file; the home writer persists only the user's values. */
  @Test
  public void testLayeringAndHomeWriter() throws Exception
  {
    Config config = UplinkHomeConfig.getInstance();
    // 300000 comes from the defaults, since neither file sets the read timeout. me comes from the
    // user's file, and 5 from the CCR_CONFIG file, which beats the user's 30.
    assertEquals("300000", config.getProperty(UplinkHomeConfig.READ_TIMEOUT_PROP));
    assertEquals("me", config.getProperty(UplinkHomeConfig.AGREEMENT_SIGNER_PROP));
    assertEquals(5, config.getProperty(UplinkHomeConfig.PROCESS_TIMEOUT_PROP, 0));

    UplinkHomeConfigWriter writer = (UplinkHomeConfigWriter) UplinkHomeConfigWriter.getInstance();
    writer.setProperty(UplinkHomeConfig.DOWNLOAD_DESTINATION, "/d");
    writer.removeProperty(UplinkHomeConfig.AGREEMENT_SIGNER_PROP);
    writer.persistProperties();
    // After persisting, the shared config reflects the change at once.
    assertEquals("/d", config.getProperty(UplinkHomeConfig.DOWNLOAD_DESTINATION));
    assertNull(config.getProperty(UplinkHomeConfig.AGREEMENT_SIGNER_PROP));
    // The saved file holds only the user's values: timeout 30 rather than the override's 5, plus
    // /d. The removed signer is gone and no defaults are written.
    Properties saved = read(new File(s_config, "collector.properties"));
    assertEquals(2, saved.size());
    assertEquals("30", saved.getProperty(UplinkHomeConfig.PROCESS_TIMEOUT_PROP));
    assertEquals("/d", saved.getProperty(UplinkHomeConfig.DOWNLOAD_DESTINATION));
  }

  /**
   * A start encrypts the user's plain proxy password on disk and keeps the clear one, which the
   * proxy gets; the writer's rounds and the next start keep that; without a password, the seed
   * and flag go.
   */
  @Test
  public void testProxyPassword() throws Exception
  {
    // Binding port 0 and closing the socket picks a free port for the receiver.
    int port;
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // The receiver started through main requires proxy user scott with password secret, the same
    // values written below.
    ContentReceiver.main(new String[] { String.valueOf(port), Files.createTempDirectory("receiver").toString(),
                                         "scott", "secret" });
    File file = new File(s_config, "ccr.properties");
    // The endpoint host cannot be reached directly. With http.proxyHost set, the request goes to
    // the receiver as proxy, which checks the user and password.
    write(file, "ccr.endpoint", "http://ccr-receiver.invalid:4889", "http.proxyHost", "localhost",
          "http.proxyPort", String.valueOf(port), "http.proxyUser", "scott", "http.proxyPassword", "secret");
    // Starting the test command rewrites the file with the password encrypted, while the config in
    // memory keeps the clear value used with the proxy.
    assertEquals(0, Collector.execute(new String[] { "test" }));
    assertEncrypted(read(file));
    Config config = UplinkSystemConfig.getInstance();
    assertEquals("secret", config.getProperty(UplinkSystemConfig.PROXY_PASSWORD));

    // the writer's rounds keep it encrypted, and the next start decrypts it for the proxy
    UplinkSystemConfigWriter writer = (UplinkSystemConfigWriter) UplinkSystemConfigWriter.getInstance();
    String[] hosts = { "first", "second" };
    // Each save with a changed host name must keep the password encrypted and write the new host
    // name to the file.
    for (int i = 0; i < hosts.length; i++)
    {
      writer.setProperty(UplinkSystemConfig.HOSTNAME_PROP, hosts[i]);
      writer.persistProperties();
      assertEquals(hosts[i], assertEncrypted(read(file)).getProperty(UplinkSystemConfig.HOSTNAME_PROP));
    }
    writer.persistProperties();   // with no change
    assertEncrypted(read(file));
    // A new start through TestHome.java must read the encrypted password and decrypt it for the
    // proxy, or test would not return 0.
    assertEquals(0, TestHome.java(Collector.class, new String[0], "test"));

    // Removing the password drops the seed from the config and the file, and drops the encrypted
    // flag from the file and the system properties.
    writer.removeProperty(UplinkSystemConfig.PROXY_PASSWORD);
    writer.persistProperties();
    assertNull(config.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED));
    assertNull(System.getProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED));
    Properties saved = read(file);
    assertNull(saved.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED));
    assertNull(saved.getProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED));
  }

  /**
   * The file must hold the flag true and a password that Crypt, given the saved seed, decrypts
   * back to secret. The properties are returned for further checks.
   */
  private static Properties assertEncrypted(Properties saved)
  {
    assertEquals("true", saved.getProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED));
    assertEquals("secret", new Crypt().decrypt(saved.getProperty(UplinkSystemConfig.PROXY_PASSWORD),
                                               saved.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED)));
    return saved;
  }

  /**
   * nameValues holds name and value pairs, and each name is followed by its value.
   */
  private static void write(File file, String... nameValues) throws IOException
  {
    Properties p = new Properties();
    for (int i = 0; i < nameValues.length; i += 2)
      p.setProperty(nameValues[i], nameValues[i + 1]);
    try (FileOutputStream out = new FileOutputStream(file))
    {
      p.store(out, null);
    }
  }

  private static Properties read(File file) throws IOException
  {
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(file))
    {
      p.load(in);
    }
    return p;
  }
}
