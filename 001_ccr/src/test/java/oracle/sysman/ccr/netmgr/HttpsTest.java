/*
 * Runs the test and register jobs over https against ContentReceivers that serve keystores
 * generated in setUp with the JDK's keytool. setUp builds three self-signed keystores and exports
 * the localhost and wrong.example certificates into the home's trusted.pem, which certificate_file
 * names. The third store, also for localhost, is never exported. Each test starts a receiver with
 * one keystore and points the endpoint at it. This separates the host-name check (wrong.example)
 * from the trust check (the unexported store).
 */
package oracle.sysman.ccr.netmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.TestCmd;
import oracle.sysman.ccr.collector.cmd.TestCmdException;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ContentReceiver;

/**
 * The jobs over https against the content receiver stand-in: with the certificate the home
 * trusts, and refused for a certificate naming another host and for one the home does not trust.
 */
public class HttpsTest
{
  /**
   * The same value is given to keytool as -storepass and to the receiver to open each keystore.
   */
  private static final String PASSWORD = "changeit";
  private static File s_home;
  private static File s_certs;

  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    s_certs = Files.createTempDirectory("ccr-certs").toFile();
    s_certs.deleteOnExit();
    File trusted = new File(s_home, "ccr/admin/security/trusted.pem");
    trusted.getParentFile().mkdirs();
    // the home trusts the (self-signed) certificates of localhost and wrong.example
    keytool(trusted, "-exportcert", "-rfc", "-alias", "server", "-keystore",
            keystore("localhost", "CN=localhost, O=CCR test").getPath());
    keytool(trusted, "-exportcert", "-rfc", "-alias", "server", "-keystore",
            keystore("wrong", "CN=wrong.example, O=CCR test").getPath());
    // This store has the trusted store's CN but its own key and certificate, so only trust, not
    // the name, can refuse it.
    keystore("untrusted", "CN=localhost, O=Elsewhere");
    // No endpoint is written here because each test sets it when it starts a receiver.
    Files.writeString(new File(s_home, "ccr/config/ccr.properties").toPath(),
                      "certificate_file=trusted.pem\n"
                      + "ccr.support_id=12345678\nccr.metalink_id=user@example.com\nccr.country_code=US\n");
  }

  /** A server keystore named name.p12 with a new key and a self-signed certificate for dname. */
  private static File keystore(String name, String dname) throws Exception
  {
    File ks = new File(s_certs, name + ".p12");
    ks.deleteOnExit();
    // Every store uses the alias server, so the -exportcert calls find the key under one name.
    keytool(null, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-validity", "2", "-dname", dname,
            "-keystore", ks.getPath());
    return ks;
  }

  /** Runs keytool, appending what it prints to out (when given). */
  private static void keytool(File out, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                                                           "-storepass", PASSWORD));
    cmd.addAll(Arrays.asList(args));
    // keytool's stderr goes to the test's stderr. Its stdout is discarded or appended to out, and
    // a non-zero exit fails the test.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(Redirect.INHERIT);
    pb.redirectOutput(out == null ? Redirect.DISCARD : Redirect.appendTo(out));
    assertEquals(0, pb.start().waitFor());
  }

  /** Starts the receiver with the keystore name.p12 and makes it the endpoint. */
  private static ContentReceiver receiver(String name) throws Exception
  {
    // Each receiver takes a free port and needs no proxy credentials. The endpoint is changed only
    // in memory, through the writer.
    ContentReceiver r = ContentReceiver.start(0, new File(s_home, "receiver"), null, null,
                                              new File(s_certs, name + ".p12"), PASSWORD);
    ((UplinkSystemConfigWriter) UplinkSystemConfigWriter.getInstance())
      .setProperty("ccr.endpoint", "https://localhost:" + r.getPort());
    return r;
  }

  /** Runs test, which must be refused; returns the endpoint's failure. */
  private static Throwable refusal() throws Exception
  {
    try
    {
      // The cause of TestCmdException is returned. The fail after the try runs only when no
      // exception came, and the return after it is never reached.
      new TestCmd().processRequest();
    }
    catch (TestCmdException e)
    {
      return e.getCause();
    }
    fail("not refused");
    return null;
  }

  @Test
  public void trustedCertificate() throws Exception
  {
    ContentReceiver r = receiver("localhost");
    try
    {
      // Test and register both succeed when the localhost certificate is in trusted.pem.
      assertEquals(0, Collector.execute(new String[] {"test"}));
      assertEquals(0, Collector.execute(new String[] {"register"}));
    }
    finally
    {
      // stop in finally frees the receiver's port even when an assertion fails.
      r.stop();
    }
  }

  @Test
  public void certificatesRefused() throws Exception
  {
    ContentReceiver r = receiver("wrong");
    try
    {
      // wrong.example is trusted, so this message comes from the host-name check against
      // localhost.
      assertEquals("The name on the security certificate does not match the name of the site.",
                   refusal().getMessage());
    }
    finally
    {
      r.stop();
    }
    // The untrusted certificate names localhost correctly, so the refusal comes from the TLS
    // handshake, wrapped under a general connection message.
    r = receiver("untrusted");
    try
    {
      Throwable t = refusal();
      assertEquals("Error connecting to server", t.getMessage());
      assertTrue(t.getCause() instanceof SSLHandshakeException);
    }
    finally
    {
      r.stop();
    }
  }
}
