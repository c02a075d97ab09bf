/*
 * Runs collect twice on one copied home. The first run's output files are checked, then its state
 * files are moved to the previous folder so the second run filters out the unchanged metrics. The
 * home and the collector.properties override are set up once for the class.
 */
package oracle.sysman.ccr.collector.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.util.Hostname;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * collect on a copied home: the files of this host's collections, and the
 * next run's filtering against the previous state.
 */
public class CollectCmdTest
{
  private static File s_home;

  @BeforeClass
  public static void setUp() throws Exception
  {
    s_home = TestHome.create();
    // Disables the inet_address column of the NIC metric, which the interface assertion below
    // expects to be empty.
    Files.writeString(new File(s_home, "ccr/config/collector.properties").toPath(),
                      "ccr.metric.host.ecm_hw_nic.inet_address=false\n");
  }

  static String read(File f) throws Exception
  {
    return Files.readString(f.toPath());
  }

  @Test
  public void collectThenFilterUnchanged() throws Exception
  {
    assertEquals(0, Collector.execute(new String[] {"collect", "-annotation=before the upgrade"}));

    File upload = new File(s_home, "ccr/state/upload");
    File[] states = upload.listFiles((dir, name) -> name.endsWith(".ser"));
    assertEquals(2, states.length);
    // The GUID is the text before the first '-' of a state file name; the collection files share
    // it, as in GUID-host_configuration.xml.
    String guid = states[0].getName().substring(0, states[0].getName().indexOf('-'));

    String conf = read(new File(upload, guid + "-host_configuration.xml"));
    assertTrue(conf.contains("<TARGET_NAME>" + Hostname.getHostname() + "</TARGET_NAME>"));
    assertTrue(conf.contains("<ANNOTATION>before the upgrade</ANNOTATION>"));
    assertTrue(conf.contains("<OS_NAME>" + System.getProperty("os.name") + "</OS_NAME>"));
    assertTrue(conf.contains("<OS_RELEASE>" + System.getProperty("os.version") + "</OS_RELEASE>"));
    // the dynamic property: the kernel line of the release's major number
    assertTrue(conf.contains("<KERNEL_LINE>" + System.getProperty("os.version").split("\\.")[0]));
    // the interfaces, with the address column disabled in collector.properties
    assertTrue(conf.contains("<NAME>lo</NAME>\n    <INET_ADDRESS/>\n    <MAC_ADDRESS>00:00:00:00:00:00</MAC_ADDRESS>"));
    // The loopback address must not appear anywhere, so the disabled column is not written under
    // another element either.
    assertFalse(conf.contains("127.0.0.1"));

    String cmdb = read(new File(upload, guid + "-os_release.xml"));
    assertTrue(cmdb.contains("<ROWSET TABLE=\"CMDB\""));
    assertTrue(cmdb.contains("TYPE_NAME=\"OperatingSystemRelease\""));
    // (?s) lets .* span lines; the IVID must be 32 uppercase hex digits, followed by a name
    // element on the next line.
    assertTrue(cmdb.matches("(?s).*<IVID>[0-9A-F]{32}</IVID>\n    <name>[^<]+</name>.*"));

    File review = new File(s_home, "ccr/state/review");
    assertTrue(new File(review, guid + "-os_release.xml").isFile());
    assertTrue(read(new File(review, "targetMap.xml")).contains("file=\"" + guid + "-host_configuration.xml\""));

    // the uploaded state becomes the previous one: nothing changed, so no metric is sent again
    for (int i = 0; i < states.length; i++)
      assertTrue(states[i].renameTo(new File(s_home, "ccr/state/previous/" + states[i].getName())));
    // the saved state keeps its collection time
    assertTrue(CollectionResultList.inflate(s_home + "/ccr/state/previous/" + states[0].getName())
               .getCollectionTSwTZ().startsWith("20"));
    // This run compares against the moved states; COLLECTOR_FILTERED and the absent ECM_OS and
    // ECM_HW_NIC data show that the unchanged metrics were dropped.
    assertEquals(0, Collector.execute(new String[] {"collect"}));

    conf = read(new File(upload, guid + "-host_configuration.xml"));
    assertTrue(conf.contains("COLLECTOR_FILTERED=\"true\""));
    assertFalse(conf.contains("ECM_OS"));
    assertFalse(conf.contains("ECM_HW_NIC"));
    // The CMDB rowset is dropped from os_release as well.
    assertFalse(read(new File(upload, guid + "-os_release.xml")).contains("CMDB"));
  }
}
