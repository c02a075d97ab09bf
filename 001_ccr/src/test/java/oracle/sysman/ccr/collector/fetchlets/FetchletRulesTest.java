/*
 * Checks three pieces the host metrics are built from. VersionRangeComputerFetchlet picks the name
 * of the range a version falls in. OSLineTokenFetchlet runs a shell command and splits each output
 * line on a delimiter. CmdbInstanceDataParser flattens nested CMDB instance XML into a list of
 * instance types whose instances render upload rows. Each test builds its input inline and reads
 * back the values returned. The only file-system setup is TestHome.create.
 */
package oracle.sysman.ccr.collector.fetchlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.CmdbInstanceDataParser;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instance;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instances;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the host metrics rest on: version ranges, tokens of OS lines,
 * and CMDB instance rows.
 */
public class FetchletRulesTest
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    TestHome.create();
  }

  /**
   * ranges holds pairs of a range name and its limits, written low;high, with either side empty
   * for a half-open range. The result is the chosen name, or DefaultRange when none holds.
   */
  private static String range(String version, String[] ranges) throws Exception
  {
    Properties args = new Properties();
    args.setProperty("Version", version);
    args.setProperty("DefaultRange", "none");
    for (int i = 0; i < ranges.length; i += 2)
      args.setProperty(ranges[i], ranges[i + 1]);
    return new VersionRangeComputerFetchlet().getMetric(args).getValue().getContents();
  }

  @Test
  public void versionRangeChoice() throws Exception
  {
    // a two-sided range wins over half-open ones; of lower-only ranges the highest limit wins
    String[] ranges = {"old", ";2.0", "late", "2.0;", "low", "1.0;", "mid", "2.0;3.0"};
    // 2.5 lies inside mid's 2.0 to 3.0 and also above the lower limits of late and low. The
    // two-sided mid is chosen.
    assertEquals("mid", range("2.5", ranges));
    // 3.1 is past mid's upper limit. Both late (from 2.0) and low (from 1.0) hold, and late's
    // higher limit wins. old only covers versions below 2.0.
    assertEquals("late", range("3.1", ranges));
    // 9 is past 3.0 and no other range is given, so DefaultRange none comes back.
    assertEquals("none", range("9", new String[] {"mid", "2.0;3.0"}));
    // the lower limit is taken whole: 1.2 is below 1.5
    assertEquals("none", range("1.2", new String[] {"r", "1.5;2.0"}));
    // a single value holds just that version
    assertEquals("one", range("2.0", new String[] {"one", "2.0"}));
  }

  @Test
  public void osLineTokens() throws Exception
  {
    Properties args = new Properties();
    try
    {
      // Without a command property the fetchlet throws, and its message names command. fail's
      // AssertionError is not a FetchletException, so it passes through.
      new OSLineTokenFetchlet().getMetric(args);
      fail();
    }
    catch (FetchletException e)
    {
      assertTrue(e.getMessage().contains("command"));
    }

    // printf turns the literal backslash-n into newlines, giving two lines: a||c and |b.
    args.setProperty("command", "printf 'a||c\\n|b\\n'");
    args.setProperty("delimiter", "|");
    MetricResult result = new OSLineTokenFetchlet().getMetric(args);
    ValueRow first = (ValueRow) result.getValueRows().get(0);
    ValueRow second = (ValueRow) result.getValueRows().get(1);
    // The row keeps the whole line. Empty fields between or before delimiters stay as empty
    // strings, so positions hold: a||c has an empty value at index 1, and |b gives an empty value
    // and then b.
    assertEquals("a||c", first.getRowString());
    assertEquals("", first.getValue(1));
    assertEquals("", second.getValue(0));
    assertEquals("b", second.getValue(1));
  }

  @Test
  public void cmdbInstanceRows() throws Exception
  {
    // text in chunks, sibling instances of a property, positions of list items past nested groups,
    // and a text-only item of a list that is not BASIC
    CmdbInstanceDataParser parser = new CmdbInstanceDataParser(
      "<INSTANCES PACKAGE_NAME=\"p\" TYPE_NAME=\"Disk\"><INSTANCE><PROPERTYVALUE PROPERTY=\"size\">10</PROPERTYVALUE>"
      + "<PROPERTYVALUE PROPERTY=\"parts\"><INSTANCES PACKAGE_NAME=\"p\" TYPE_NAME=\"Part\"><INSTANCE>"
      + "<PROPERTYVALUE PROPERTY=\"fs\"> ext4 &amp; xfs </PROPERTYVALUE></INSTANCE><INSTANCE/></INSTANCES></PROPERTYVALUE>"
      + "<PROPERTYVALUE PROPERTY=\"vols\"><LIST PACKAGE_NAME=\"p\" TYPE_NAME=\"Vol\" MODEL_TYPE=\"CLASS\"><ITEM><INSTANCE>"
      + "<PROPERTYVALUE PROPERTY=\"x\"><INSTANCES PACKAGE_NAME=\"p\" TYPE_NAME=\"X\"><INSTANCE/><INSTANCE/></INSTANCES>"
      + "</PROPERTYVALUE></INSTANCE></ITEM><ITEM><INSTANCE/></ITEM><ITEM>text</ITEM></LIST></PROPERTYVALUE>"
      + "</INSTANCE></INSTANCES>", null, "1.0");
    parser.parseInstanceData();
    ArrayList types = parser.getInstanceTypes();
    Instance disk = (Instance) ((Instances) types.get(0)).getInstances().get(0);
    Instances parts = (Instances) types.get(1);

    // Each type's opening element carries the CMDB table name, the version passed to the
    // constructor, INCREMENTAL FALSE, and its package and type names.
    assertTrue(parts.getInstanceTypeStart().contains("TABLE=\"CMDB\" VERSION=\"1.0\" META_VER=\"1.0\""
                                                     + " INCREMENTAL=\"FALSE\" PACKAGE_NAME=\"p\" TYPE_NAME=\"Part\""));
    // Disk's own row ends with its size column. Its Part children appear as separate rows, not
    // inside it.
    assertTrue(disk.generateUploadXml().endsWith("</IVID>\n    <size>10</size>\n  </ROW>\n"));
    // A child row links to its parent by GUID, package, type and property. The fs text, split
    // around the &amp; entity, is joined, trimmed of its outer spaces and wrapped in CDATA.
    assertEquals("  <ROW>\n    <IVID>" + ((Instance) parts.getInstances().get(0)).getGuid() + "</IVID>\n"
                 + "    <PARENT_IVID>" + disk.getGuid() + "</PARENT_IVID>\n"
                 + "    <PARENT_PACKAGE_NAME>p</PARENT_PACKAGE_NAME>\n    <PARENT_TYPE_NAME>Disk</PARENT_TYPE_NAME>\n"
                 + "    <PARENT_PROPERTY>parts</PARENT_PROPERTY>\n    <fs><![CDATA[ext4 & xfs]]></fs>\n  </ROW>\n",
                 ((Instance) parts.getInstances().get(0)).generateUploadXml());
    // The empty second Part instance still records parts as its parent property.
    assertTrue(((Instance) parts.getInstances().get(1)).generateUploadXml().contains("<PARENT_PROPERTY>parts<"));
    // The list type's second instance, which comes after the item holding nested X instances,
    // still gets list position 1, so nested groups do not shift the count.
    assertTrue(((Instance) ((Instances) types.get(2)).getInstances().get(1)).generateUploadXml()
               .contains("<LIST_ITEM>1</LIST_ITEM>"));
  }
}
