/*
 * Drives upload -diagnostic end to end against a local content receiver whose diagnostic handler
 * is wrapped in a filter that counts requests and can fail them. setUp registers the collector
 * with that receiver and writes encrypted credentials for SR 1.1. Each test builds a package, runs
 * the command through Collector.execute, and checks the exit code, the request count, the saved
 * upload state and the bytes stored. The counters are static and shared, so tests reset s_requests
 * before counting and restore s_failAfter right after a cut.
 */
package oracle.sysman.ccr.collector.cmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.diagnostic.uploader.UploadState;
import oracle.sysman.util.crypt.Crypt;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ContentReceiver;
import receiver.DiagnosticHandler;

/**
 * upload -diagnostic against the content receiver stand-in.
 */
public class DiagnosticUploadCmdTest
{
  private static File s_home;
  private static File s_store;
  private static ContentReceiver s_receiver;
  /** Diagnostic requests seen, and the number after which they fail (a cut) */
  private static int s_requests;
  /**
   * Integer.MAX_VALUE means no request is ever failed.
   */
  private static int s_failAfter = Integer.MAX_VALUE;

  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    s_store = Files.createTempDirectory("receiver").toFile();
    s_receiver = ContentReceiver.start(0, s_store);
    HttpServer server = s_receiver.getServer();
    // The receiver's own diagnostic context is replaced by the same handler with the counting
    // filter added.
    server.removeContext(DiagnosticHandler.URI);
    server.createContext(DiagnosticHandler.URI, new DiagnosticHandler(s_receiver, s_store)).getFilters().add(new Filter()
    {
      public void doFilter(HttpExchange ex, Chain chain) throws IOException
      {
        // The count is raised before the check, so with s_failAfter at 2 the first two requests go
        // through and the third gets a 500 with no response body (length -1).
        if (++s_requests > s_failAfter)
        {
          ex.getRequestBody().readAllBytes();
          ex.sendResponseHeaders(500, -1);
          ex.close();
        }
        else
          chain.doFilter(ex);
      }

      public String description()
      {
        return "counts and cuts";
      }
    });
    Properties p = new Properties();
    // The endpoint uses the port the receiver was actually given, read back with getPort.
    p.setProperty("ccr.endpoint", "http://localhost:" + s_receiver.getPort());
    p.setProperty("ccr.support_id", "12345678");
    p.setProperty("ccr.metalink_id", "user@example.com");
    p.setProperty("ccr.country_code", "US");
    try (FileOutputStream out = new FileOutputStream(new File(s_home, "ccr/config/ccr.properties")))
    {
      p.store(out, null);
    }
    // Registration is asserted to succeed, so the uploads below start from a registered home.
    assertEquals(0, Collector.execute(new String[] { "register" }));
    // The password holds the XML-special characters & and <.
    writeCRD("1.1", "scott", "ti&<ger");
  }

  @AfterClass
  public static void tearDown()
  {
    s_receiver.stop();
  }

  private static void writeCRD(String sr, String user, String password) throws IOException
  {
    Properties crd = new Properties();
    crd.setProperty("CRYPT_SEED", "s33d");
    // User and password are encrypted with the seed stored beside them in the same file.
    crd.setProperty("METALINK_USER", new Crypt().encrypt(user, "s33d"));
    crd.setProperty("METALINK_PSWD", new Crypt().encrypt(password, "s33d"));
    File f = new File(DiagnosticCmd.getCRDFilePath(sr));
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f))
    {
      crd.store(out, null);
    }
  }

  /** A package of 2.5 pieces of random bytes. */
  private static File makePackage(String name) throws IOException
  {
    // 640 KiB is 655360 bytes, two and a half 256 KiB pieces: 256, 256 and 128 KiB. Seeding with
    // the name's hash gives the same bytes on every run.
    byte[] b = new byte[640 * 1024];
    new Random(name.hashCode()).nextBytes(b);
    File f = new File(s_home, name);
    Files.write(f.toPath(), b);
    return f;
  }

  private static int upload(String sr, File pkg, String... more)
  {
    String[] args = new String[more.length + 3];
    args[0] = "upload";
    // e.g. -diagnostic=SR=1.1,FILE=<home>/a.zip; with no package only the SR is passed.
    args[1] = "-diagnostic=SR=" + sr + (pkg == null ? "" : ",FILE=" + pkg.getPath());
    args[2] = "-nointeractive";
    System.arraycopy(more, 0, args, 3, more.length);
    return Collector.execute(args);
  }

  private static UploadState state(String sr, File pkg) throws Exception
  {
    return new UploadState(new File(UploadState.getStateFilePath(sr, pkg.getPath())));
  }

  private static void assertReceived(String sr, File pkg) throws IOException
  {
    assertArrayEquals(Files.readAllBytes(pkg.toPath()),
                      Files.readAllBytes(new File(s_store, "diagnostic/" + sr + "/" + pkg.getName()).toPath()));
  }

  @Test
  public void uploadsInPiecesAndRefusesCompletedWithoutForce() throws Exception
  {
    File pkg = makePackage("a.zip");
    s_requests = 0;
    assertEquals(0, upload("1.1", pkg));
    // One session request plus the three pieces.
    assertEquals(4, s_requests);
    assertEquals("COMPLETED", state("1.1", pkg).getState());
    assertEquals(pkg.length(), state("1.1", pkg).getProgress());
    assertReceived("1.1", pkg);

    // A completed package is refused with 54 unless -force is given.
    assertEquals(54, upload("1.1", pkg));
    assertEquals(0, upload("1.1", pkg, "-force"));
    assertReceived("1.1", pkg);
  }

  @Test
  public void restartResumesCutUploadAndCompletedClearsState() throws Exception
  {
    File pkg = makePackage("b.zip");
    s_requests = 0;
    s_failAfter = 2;
    // The session and the first piece pass and the second piece gets the 500, so the command exits
    // 61 with progress at one piece, 262144 bytes.
    assertEquals(61, upload("1.1", pkg));
    s_failAfter = Integer.MAX_VALUE;
    assertEquals("STARTED", state("1.1", pkg).getState());
    assertEquals(256 * 1024, state("1.1", pkg).getProgress());
    // A plain upload of a started package ends with 65; resuming it takes -restart.
    assertEquals(65, upload("1.1", pkg));

    // -restart without a package resumes what the states hold: one session, the two pieces left
    s_requests = 0;
    assertEquals(0, Collector.execute(new String[] { "upload", "-diagnostic", "-restart", "-nointeractive" }));
    assertEquals(3, s_requests);
    assertEquals("COMPLETED", state("1.1", pkg).getState());
    assertEquals(1, state("1.1", pkg).getRestartCount());
    assertReceived("1.1", pkg);

    assertEquals(0, Collector.execute(new String[] { "upload", "-diagnostic", "-completed" }));
    // -completed removes the state file of the finished upload.
    assertFalse(new File(UploadState.getStateFilePath("1.1", pkg.getPath())).exists());
  }

  @Test
  public void failuresEndWithTheirExitCodes() throws Exception
  {
    File pkg = makePackage("c.zip");
    // No credentials file was written for SR 1.1234.
    assertEquals(51, upload("1.1234", pkg));
    assertEquals(58, upload("1.1", new File(s_home, "missing.zip")));
    assertEquals(55, upload("1.1", pkg, "-bogus"));
    writeCRD("2.2", "scott", "");
    // Credentials with an empty password end with 73, and no upload state is left behind.
    assertEquals(73, upload("2.2", pkg));
    assertFalse(new File(UploadState.getStateFilePath("2.2", pkg.getPath())).exists());
  }
}
