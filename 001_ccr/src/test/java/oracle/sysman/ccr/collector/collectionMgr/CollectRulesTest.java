/*
 * Checks which targets the collect command collects. setUp adds a second host target named other
 * through an extra discovery script, so a full run covers two targets with two upload files each.
 * collect() resets the CollectionMgr singleton by reflection before each run, because the manager
 * reads -collection only once. The tests run in name order because b_disabledTarget writes a
 * targets.xml that disables this host, which would change the counts a_collectionQualifier
 * expects.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.util.Hostname;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Which targets collect collects: the -collection qualifier, and targets
 * disabled in the user's targets.xml.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectRulesTest
{
  private static File s_home;
  private static File s_upload;
  private static String s_host;

  /** Discovers a second host target, "other", beside this host */
  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    s_upload = new File(s_home, "ccr/state/upload");
    s_host = Hostname.getHostname();
    File discover = new File(s_home, "ccr/sysman/admin/discover");
    // The doubled backslash writes a literal backslash-n into the script for it to print as a
    // newline.
    Files.writeString(new File(discover, "other.pl").toPath(), "print qq(<Target TYPE=\"host\" NAME=\"other\"/>\\n);\n");
    // APPEND keeps the existing discovery entries and adds one line for the host type and
    // other.pl.
    Files.writeString(new File(discover, "discover.lst").toPath(), "host|other.pl|0\n", StandardOpenOption.APPEND);
  }

  /** Runs collect with a new CollectionMgr (it reads -collection once); returns its stderr */
  private static String collect(String qualifier, int expectedRc) throws Exception
  {
    // Setting the private s_instance to null makes getInstance build a new manager, which reads
    // this run's -collection. clearCollectionUpload is then called on that new manager.
    Field instance = CollectionMgr.class.getDeclaredField("s_instance");
    instance.setAccessible(true);
    instance.set(null, null);
    CollectionMgr.getInstance().clearCollectionUpload();

    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    System.setErr(new PrintStream(err, true));
    try
    {
      assertEquals(expectedRc, Collector.execute(qualifier == null ? new String[] {"collect"}
                                                 : new String[] {"collect", qualifier}));
    }
    finally
    {
      System.setErr(stderr);
    }
    return err.toString();
  }

  /** Asserts that the upload files are the two collections of the named target */
  private static void assertUploadsOf(String targetName) throws Exception
  {
    // Only .xml names are counted. Each target yields two of them, so a full run of both targets
    // gives four.
    String[] files = s_upload.list((dir, name) -> name.endsWith(".xml"));
    assertEquals(2, files.length);
    for (int i = 0; i < files.length; i++)
      assertTrue(read(new File(s_upload, files[i])).contains("<TARGET_NAME>" + targetName + "</TARGET_NAME>"));
  }

  @Test
  public void a_collectionQualifier() throws Exception
  {
    collect(null, 0);
    assertEquals(4, s_upload.list((dir, name) -> name.endsWith(".xml")).length);

    // Naming this host's name and type leaves only its two files. This also shows that a run does
    // not keep the previous run's four files.
    collect("-collection=" + s_host + ",host", 0);
    assertUploadsOf(s_host);

    String usage = "\nUsage: -collection=<target_name>,<target_type>[,<collection>]";
    // A name without a type fails to parse, and an unknown target fails even with all three parts.
    // Both return 1 and print the usage line.
    assertTrue(collect("-collection=" + s_host, 1).contains("Error parsing -collection=" + s_host + usage));
    assertTrue(collect("-collection=nohost,host,x", 1).contains("Unknown target specified in -collection=nohost,host,x" + usage));
  }

  @Test
  public void b_disabledTarget() throws Exception
  {
    File custom = new File(s_home, "ccr/config/targets.xml");
    // DISABLED on this host leaves only other's collections in the upload directory.
    Files.writeString(custom.toPath(), "<Targets><Target TYPE=\"host\" NAME=\"" + s_host + "\" DISABLED=\"true\"/></Targets>");
    collect(null, 0);
    assertUploadsOf("other");

    // written back from what is disabled, the file is read by the next run
    assertTrue(custom.delete());
    TargetManager tm = TargetManager.getInstance();
    tm.writeCustomTargets(tm.getAllCustomTargets());
    Target host = tm.getTarget(Target.getTargetKey(s_host, Collector.getOracleHome(), "host", s_host), "host");
    host.disable(false);
    tm.processTargets();
    assertTrue(host.isDisabled());
  }

  private static String read(File f) throws Exception
  {
    return Files.readString(f.toPath());
  }
}
