/*
 * Drives the upload command end to end against a ContentReceiver started in this JVM on a free
 * port. Before any test runs, the receiver's endpoint is written into the test home's
 * ccr.properties. registerCollectUpload runs register, collect and upload through
 * Collector.execute. It checks that every collected XML file reached the receiver, that the upload
 * and temp directories were emptied, and that the .ser files were kept under state/previous.
 * uploadRules calls UploadCmd directly to check the job's rules: no connection when nothing waits,
 * refusal without a key, the file kept after a network failure, and proxy parameters passed on.
 * Both tests share one home and one receiver, so the receiver's numbered store keeps growing
 * across them.
 */
package oracle.sysman.ccr.collector.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.UploadTags;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.AuthenticationKey;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;
import oracle.sysman.ccr.netmgr.NetworkException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ContentReceiver;

/**
 * upload against the content receiver stand-in: the files sent and their state promoted, and
 * the rules the job rests on.
 */
public class UploadJobTest
{
  private static File s_home;
  /**
   * This is where the receiver keeps what arrives, as collections/n.xml numbered from 1, each
   * beside an n.properties file.
   */
  private static File s_store;
  private static ContentReceiver s_receiver;

  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    s_store = new File(s_home, "receiver");
    // Port 0 lets the receiver take a free port, read back through getPort. pu and pw are the
    // proxy credentials the proxy case later sends.
    s_receiver = ContentReceiver.start(0, s_store, "pu", "pw");
    // This overwrites ccr.properties so that every job in this class targets the receiver, with
    // support, account and country values beside the endpoint.
    Files.writeString(new File(s_home, "ccr/config/ccr.properties").toPath(),
                      "ccr.endpoint=http://localhost:" + s_receiver.getPort() + "\n"
                      + "ccr.support_id=12345678\nccr.metalink_id=user@example.com\nccr.country_code=US\n");
  }

  @AfterClass
  public static void tearDown()
  {
    s_receiver.stop();
  }

  private static UplinkSystemConfigWriter settings() throws Exception
  {
    // The singleton writer changes settings in memory for the jobs that run next. No test here
    // calls persistProperties, so ccr.properties on disk keeps the setUp values.
    return (UplinkSystemConfigWriter) UplinkSystemConfigWriter.getInstance();
  }

  private static File state(String name)
  {
    return new File(s_home, "ccr/state/" + name);
  }

  /** The contents of the collections the receiver keeps, in the order received. */
  private static List<String> received() throws Exception
  {
    List<String> kept = new ArrayList<String>();
    // The loop counts up from 1 and stops at the first absent number. The list's size is therefore
    // the number of collections received so far.
    for (int n = 1; new File(s_store, "collections/" + n + ".xml").exists(); n++)
      kept.add(Files.readString(new File(s_store, "collections/" + n + ".xml").toPath()));
    return kept;
  }

  private static void failsWith(Class<?> cause)
  {
    try
    {
      // fail sits inside the try, but its AssertionError is not a CommandException, so a run that
      // does not throw still fails the test.
      new UploadCmd().processRequest();
      fail("no failure");
    }
    catch (CommandException e)
    {
      // The class is compared exactly, so a plain CommandException or a subclass fails the check.
      // The cause shows which rule refused the upload.
      assertEquals(UploadCommandException.class, e.getClass());
      assertEquals(cause, e.getCause().getClass());
    }
  }

  @Test
  public void registerCollectUpload() throws Exception
  {
    assertEquals(0, Collector.execute(new String[] {"register"}));
    assertEquals(0, Collector.execute(new String[] {"collect"}));
    File[] files = state("upload").listFiles();
    List<String> sent = new ArrayList<String>();
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().endsWith(".xml"))
        sent.add(Files.readString(files[i].toPath()));
    // Collect is expected to leave exactly two XML files waiting. The .ser files beside them are
    // checked after the upload.
    assertEquals(2, sent.size());
    // The leftover file shows that upload also empties state/temp, not only state/upload.
    state("temp/left.tmp").createNewFile();

    // Collections from the other test may already be stored, so only those after this count are
    // compared with what was sent.
    int before = received().size();
    assertEquals(0, Collector.execute(new String[] {"upload"}));

    List<String> kept = received();
    assertTrue(kept.subList(before, kept.size()).containsAll(sent));
    assertEquals(0, state("upload").list().length);
    assertEquals(0, state("temp").list().length);
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().endsWith(".ser"))
        assertTrue(state("previous/" + files[i].getName()).isFile());
  }

  @Test
  public void uploadRules() throws Exception
  {
    // nothing waiting: no connection, even to a closed port
    try (ServerSocket s = new ServerSocket(0))
    {
      settings().setProperty("ccr.endpoint", "http://localhost:" + s.getLocalPort());
    }
    assertEquals(0, new UploadCmd().processRequest());
    settings().setProperty("ccr.endpoint", "http://localhost:" + s_receiver.getPort());

    // a proxy target's collection, waiting for the next run
    StringBuffer proxy = new StringBuffer();
    // The proxy attributes are formatted first because they are passed as the last argument of the
    // UPLOAD header format.
    UploadTags.PROXY_OPTIONAL_ATTRIBUTES.format(new Object[] {"true", "far.example", "/far/home"}, proxy, null);
    StringBuffer upload = new StringBuffer();
    UploadTags.AGENT_UPLOAD_FORMAT.format(new Object[] {"1.0", "http://h/ccr", "now", "G", "c", "true",
                                                        "local", proxy.toString()}, upload, null);
    File waiting = state("upload/G-c.xml");
    // The closing UPLOAD tag is appended to the formatted header so that the waiting file is a
    // whole document.
    Files.writeString(waiting.toPath(), upload + "</UPLOAD>\n");

    // unregistered: refused before the file is read
    new File(s_home, "ccr/config/default/uplinkreg.bin").delete();
    SecurityMgr.getInstance().setAuthenticationKey(null);
    failsWith(AuthenticationFailure.class);

    // a key the receiver never issued: the file stays for the next run
    SecurityMgr.getInstance().setAuthenticationKey(
      new AuthenticationKey("<ClientKey><Key VALUE=\"unknown\"/><Orgid VALUE=\"1\"/></ClientKey>"));
    failsWith(NetworkException.class);
    assertTrue(waiting.isFile());

    // registered: sent with the proxy target's parameters, through the receiver as a proxy
    assertEquals(0, new RegisterCmd().processRequest());
    Files.writeString(waiting.toPath(), upload + "</UPLOAD>\n");
    // Pointing the http proxy settings at the receiver itself makes it act as the proxy, with the
    // pu and pw credentials it was started with.
    String[] proxySettings = { "http.proxyHost", "localhost", "http.proxyPort", Integer.toString(s_receiver.getPort()),
                               "http.proxyUser", "pu", "http.proxyPassword", "pw" };
    for (int i = 0; i < proxySettings.length; i += 2)
      settings().setProperty(proxySettings[i], proxySettings[i + 1]);
    // The next stored collection will be number n + 1. Its .properties file holds what the
    // receiver recorded of the request.
    int n = received().size();
    assertEquals(0, new UploadCmd().processRequest());
    Properties params = new Properties();
    try (InputStream in = new FileInputStream(new File(s_store, "collections/" + (n + 1) + ".properties")))
    {
      params.load(in);
    }
    // The three PROXY_OPTIONAL_ATTRIBUTES arguments (flag, host and home) reach the receiver under
    // these names.
    assertEquals("true", params.getProperty("X-ORCL-PROXY"));
    assertEquals("far.example", params.getProperty("X-ORCL-PHOST"));
    assertEquals("/far/home", params.getProperty("X-ORCL-PHOME"));
  }
}
