/*
 * Runs the test and register commands and the installer's connection check against a local content
 * receiver on a free port, keeping all files under a fresh test home. setUp writes the endpoint
 * and account settings to the properties file before it first takes the settings writer instance.
 * Every test then changes that one shared instance. reset restores it after each test, so the
 * tests do not depend on their order. failure runs a command that must fail and returns the
 * formatted exception chain, which the tests match against message text.
 */
package oracle.sysman.ccr.netmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.CollectorCmd;
import oracle.sysman.ccr.collector.cmd.CollectorCmdMsgID;
import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.cmd.RegisterCmd;
import oracle.sysman.ccr.collector.cmd.RegisterCmdException;
import oracle.sysman.ccr.collector.cmd.TestCmd;
import oracle.sysman.ccr.collector.cmd.TestCmdException;
import oracle.sysman.ccr.collector.countryCodes.NoSuchCountryCodeException;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;
import oracle.sysman.util.crypt.Crypt;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ContentReceiver;

/**
 * The jobs test and register and the installer's connection check against the content
 * receiver stand-in, and the errors they check.
 */
public class NetworkJobsTest
{
  /**
   * Created once for the whole class; the receiver's folder and the ccr config and state folders
   * all lie under it.
   */
  private static File s_home;
  /**
   * Started on port 0, so the system picks a free port; getPort gives the port actually bound.
   */
  private static ContentReceiver s_receiver;
  /**
   * One instance shared by all tests; each change is undone by reset.
   */
  private static UplinkSystemConfigWriter s_settings;
  /**
   * Messages of the collector command facility, used to build the exact text that a failure must
   * match.
   */
  private static final MessageBundle s_cmdMsgs = MessageBundle.getInstance(CollectorCmdMsgID.FACILITY);

  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    s_receiver = ContentReceiver.start(0, new File(s_home, "receiver"));
    // The file is written before the settings instance is taken at the next step.
    Files.writeString(new File(s_home, "ccr/config/ccr.properties").toPath(),
                      "ccr.endpoint=http://localhost:" + s_receiver.getPort() + "\n"
                      + "ccr.support_id=12345678\nccr.metalink_id=user@example.com\nccr.country_code=US\n");
    s_settings = (UplinkSystemConfigWriter) UplinkSystemConfigWriter.getInstance();
  }

  @AfterClass
  public static void tearDown()
  {
    s_receiver.stop();
  }

  /** Back to the settings of the file, without a proxy. */
  @After
  public void reset()
  {
    // Restores the three settings that endpointErrors and registrationErrors change or remove; no
    // test here changes ccr.metalink_id.
    s_settings.setProperty("ccr.endpoint", "http://localhost:" + s_receiver.getPort());
    s_settings.setProperty("ccr.support_id", "12345678");
    s_settings.setProperty("ccr.country_code", "US");
    // All four proxy settings are removed, even ones a test never set, so a user or password left
    // by proxyAuthorization cannot reach the next test.
    String[] proxy = { "http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword" };
    for (int i = 0; i < proxy.length; i++)
      s_settings.removeProperty(proxy[i]);
  }

  /**
   * Keys the receiver has issued, mapped to their organization ids; empty when the receiver has
   * not written its file yet, so a count taken then is 0.
   */
  private static Properties issuedKeys() throws Exception
  {
    Properties keys = new Properties();
    File file = new File(s_home, "receiver/keys.properties");
    if (file.exists())
      try (InputStream in = new FileInputStream(file))
      {
        keys.load(in);
      }
    return keys;
  }

  /**
   * Creates an empty file under the ccr state folder; createNewFile leaves an existing file alone
   * and throws when the parent folder is missing.
   */
  private static File state(String name) throws Exception
  {
    File f = new File(s_home, "ccr/state/" + name);
    f.createNewFile();
    return f;
  }

  /** Runs the command, which must fail with type; returns the messages of the chain. */
  private static String failure(CollectorCmd cmd, Class<?> type)
  {
    try
    {
      // A CommandException of another class fails at the assertEquals; any other exception is not
      // caught and fails the test directly.
      cmd.processRequest();
    }
    catch (CommandException e)
    {
      assertEquals(type, e.getClass());
      return OuiTestComms.formatExceptionChain(e).toString();
    }
    // Reached only when processRequest returned normally; the return after it is never reached.
    fail("no failure");
    return null;
  }

  /**
   * A port that was free a moment ago: the socket binds port 0 and closes on leaving the try, so a
   * connection to it is refused unless another process has taken it since.
   */
  private static int closedPort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  @Test
  public void testThenRegister() throws Exception
  {
    // Connects directly first, then sends the same command through a proxy.
    assertEquals(0, Collector.execute(new String[] {"test"}));
    // through the stand-in as a proxy: no address lookup, the proxy connected
    s_settings.setProperty("http.proxyHost", "localhost");
    s_settings.setProperty("http.proxyPort", Integer.toString(s_receiver.getPort()));
    assertEquals(0, Collector.execute(new String[] {"test"}));

    // One leftover file in each of the previous, review and upload state folders; register must
    // delete all three.
    File[] stale = { state("previous/a.ser"), state("review/a.xml"), state("upload/a.xml") };
    assertEquals(0, Collector.execute(new String[] {"register"}));
    for (int i = 0; i < stale.length; i++)
      assertFalse(stale[i].exists());

    // the key file is read back as the key the receiver issued
    SecurityMgr.getInstance().setAuthenticationKey(null);
    String key = SecurityMgr.getInstance().getAuthenticationKeyString();
    // The receiver's file maps each issued key to an organization id, so the key read back must
    // map to the id the security manager reports.
    assertEquals(issuedKeys().getProperty(key), SecurityMgr.getInstance().getCustomerOrgId());
  }

  @Test
  public void proxyAuthorization() throws Exception
  {
    // A second receiver that acts as a proxy and requires user pu with password pw.
    ContentReceiver proxy = ContentReceiver.start(0, new File(s_home, "proxy"), "pu", "pw");
    try
    {
      s_settings.setProperty("http.proxyHost", "localhost");
      s_settings.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));
      // Without credentials the failure chain carries the proxy's 407 status.
      assertTrue(failure(new TestCmd(), TestCmdException.class).contains("(error 407)"));
      s_settings.setProperty("http.proxyUser", "pu");
      s_settings.setProperty("http.proxyPassword", "pw");
      assertEquals(0, new TestCmd().processRequest());
    }
    finally
    {
      proxy.stop();
    }
  }

  @Test
  public void endpointErrors() throws Exception
  {
    // With no endpoint, register cannot tell where to connect.
    s_settings.removeProperty("ccr.endpoint");
    assertTrue(failure(new RegisterCmd(), RegisterCmdException.class).startsWith("Unable to Determine"));

    // Hosts under the reserved invalid top-level name never resolve, so the address lookup fails.
    s_settings.setProperty("ccr.endpoint", "http://receiver.invalid:4889");
    // test reports the lookup message as the whole chain, while register ends its chain with the
    // unknown-host message naming the endpoint setting and the host.
    assertEquals(s_cmdMsgs.getMessage(CollectorCmdMsgID.SERVER_ADDR_LOOKUP_ERR, false),
                 failure(new TestCmd(), TestCmdException.class));
    MessageBundle netMsgs = MessageBundle.getInstance(NetMgrMsgID.FACILITY);
    String unknown = netMsgs.getMessage(NetMgrMsgID.UNKNOWN_HOST, false, new String[]
      { netMsgs.getMessage(NetMgrMsgID.CCR_ENDPOINT_CONFIG, false), "receiver.invalid" });
    assertTrue(failure(new RegisterCmd(), RegisterCmdException.class).endsWith(unknown));

    // With a proxy on a closed port, the connection is refused and the chain now starts with the
    // no-connectivity message, although the endpoint host still cannot be resolved.
    s_settings.setProperty("http.proxyHost", "localhost");
    s_settings.setProperty("http.proxyPort", Integer.toString(closedPort()));
    assertTrue(failure(new TestCmd(), TestCmdException.class)
               .startsWith(s_cmdMsgs.getMessage(CollectorCmdMsgID.NO_CONNECTIVITY, false)));
  }

  @Test
  public void registrationErrors() throws Exception
  {
    // An empty support id is reported as invalid credentials at the end of the chain.
    s_settings.setProperty("ccr.support_id", "");
    assertTrue(failure(new RegisterCmd(), RegisterCmdException.class).endsWith("\nInvalid credentials specified"));
    // Restored so the country checks below fail only on the country code.
    s_settings.setProperty("ccr.support_id", "12345678");

    s_settings.removeProperty("ccr.country_code");
    assertTrue(failure(new RegisterCmd(), RegisterCmdException.class).contains("\nCountry Code not present"));
    // ZZ passes the presence check but names no known country, so the cause is
    // NoSuchCountryCodeException.
    s_settings.setProperty("ccr.country_code", "ZZ");
    try
    {
      new RegisterCmd().processRequest();
      fail();
    }
    catch (RegisterCmdException e)
    {
      assertTrue(e.getCause() instanceof NoSuchCountryCodeException);
    }
  }

  /**
   * The installer's check registers, also in its own start through an authenticating proxy, with
   * the password given to it over the encrypted one of the settings.
   */
  @Test
  public void installerCheck() throws Exception
  {
    // Inputs of the installer's check, given as system properties; the check runs in this JVM
    // first.
    System.setProperty("CCR.endPoint", "http://localhost:" + s_receiver.getPort());
    System.setProperty("CSI", "12345678");
    System.setProperty("METALINK", "user@example.com");
    System.setProperty("CC", "840");
    // Counting before and after shows that exactly one registration happened.
    int issued = issuedKeys().size();
    try
    {
      OuiTestComms.main(new String[0]);
    }
    finally
    {
      // Installs a fresh CCRProxyAuthorization handler, whatever main left, so the later tests use
      // it.
      EndPoint.setAuthorizationHandler(new CCRProxyAuthorization());
    }
    assertEquals(issued + 1, issuedKeys().size());

    // Settings file for the child JVM: proxy user scott and password tiger encrypted with seed 42.
    File stored = new File(s_home, "stored.properties");
    Files.writeString(stored.toPath(), "http.proxyUser=scott\nccr.proxyPaswdEncrypted=true\n"
                      + "ccr.proxypswd.seed=42\nhttp.proxyPassword=" + new Crypt().encrypt("tiger", "42") + "\n");
    ContentReceiver proxy = ContentReceiver.start(0, new File(s_home, "proxy"), "scott", "tiger");
    try
    {
      // Runs the check in a separate JVM that uses the stored file as its system config; the
      // endpoint host cannot be resolved, so exit code 0 means the check went through the
      // authenticating proxy.
      assertEquals(0, TestHome.java(OuiTestComms.class, new String[]
        { "-DCCR_SYSTEM_CONFIG=" + stored, "-DCCR.endPoint=http://receiver.invalid:4889", "-DCSI=12345678",
          "-DMETALINK=user@example.com", "-DCC=840", "-Dhttp.proxyHost=localhost",
          "-Dhttp.proxyPort=" + proxy.getPort(), "-Dhttp.proxyUser=scott", "-Dhttp.proxyPassword=tiger" }));
    }
    finally
    {
      proxy.stop();
    }
    // The proxy receiver answered the registration itself and wrote a key file under its own
    // folder.
    assertTrue(new File(s_home, "proxy/keys.properties").exists());
  }
}
