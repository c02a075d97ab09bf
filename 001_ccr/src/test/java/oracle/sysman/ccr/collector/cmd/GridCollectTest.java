/*
 * Runs the collect command the way a grid agent would. AGENT_HOME is set, and ORACLE_HOME points
 * at the test home's ccr directory. Collect then keeps its state under sysman/cmdb, so the test
 * seeds that tree with a copy of the default config first. A run without -uploadfile must fail
 * with return code 1 and a usage message on stderr. A run with -uploadfile and -emdurl must
 * succeed and write upload files whose names start with that path.
 */
package oracle.sysman.ccr.collector.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.Collector;

import org.junit.Test;

/**
 * collect in grid agent mode: the home is the agent's, its state under
 * sysman/cmdb, and -uploadfile names the upload files.
 */
public class GridCollectTest
{
  @Test
  public void uploadFileQualifier() throws Exception
  {
    // These are JVM-wide properties and nothing here clears them, so later tests in the same JVM
    // also run in agent mode.
    System.setProperty("AGENT_HOME", "1");
    File agentHome = new File(TestHome.create(), "ccr");
    System.setProperty("ORACLE_HOME", agentHome.getPath());
    File cmdb = new File(agentHome, "sysman/cmdb");
    new File(cmdb, "config/default").mkdirs();
    new File(cmdb, "state/upload").mkdirs();
    // listFiles gives null when config/default does not exist, and the loop would then throw a
    // NullPointerException.
    File[] defaults = new File(agentHome, "config/default").listFiles();
    for (int i = 0; i < defaults.length; i++)
      Files.copy(defaults[i].toPath(), new File(cmdb, "config/default/" + defaults[i].getName()).toPath());

    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // Stderr is captured with autoflush so the message is in the buffer when checked. The finally
    // block restores it even if execute throws.
    System.setErr(new PrintStream(err, true));
    try
    {
      assertEquals(1, Collector.execute(new String[] {"collect"}));
    }
    finally
    {
      System.setErr(stderr);
    }
    assertTrue(err.toString().contains("Mandatory qualifier -uploadfile missing"));

    String name = new File(agentHome, "up").getPath();
    assertEquals(0, Collector.execute(new String[] {"collect", "-uploadfile=" + name,
                                                    "-emdurl=http://agent.example:3872/emd/main"}));
    // The upload files are the given path with suffixes appended. The first carries the -emdurl
    // value as EMD_URL and a CMDB targets rowset.
    String first = CollectCmdTest.read(new File(name + "0.1"));
    assertTrue(first.contains("EMD_URL=\"http://agent.example:3872/emd/main\""));
    assertTrue(first.contains("<ROWSET TABLE=\"MGMT_CMDB_TARGETS\""));
    assertTrue(new File(name + "0.2").isFile());
  }
}
