/*
 * Writes a small data file of bracketed slash-path sections with key=value lines below them, then
 * checks what SiebNSDatParser builds from it. It lists the enterprise names first, then parses
 * enterprise one into servers, component groups and components and reads back their states,
 * attributes and parameters.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import oracle.sysman.siebel.management.emagent.discovery.SiebelComponent;
import oracle.sysman.siebel.management.emagent.discovery.SiebelCompGroup;
import oracle.sysman.siebel.management.emagent.discovery.SiebelEnterprise;
import oracle.sysman.siebel.management.emagent.discovery.SiebelServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiebNSDatParserTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Enterprises, states, attributes and parameters of a data file. */
    @Test
    public void readsStatesAndParameters() throws Exception {
        File file = tmp.newFile("siebns.dat");
        FileWriter w = new FileWriter(file);
        w.write("; data\n[/enterprises/one/parameters]\nLang = enu\n[/enterprises/two]\nOwner=x\n"
            + "[/enterprises/one/servers/s1]\nState=2\nVersion=8.1\n[/enterprises/one/servers/s1/parameters]\nHost=h=1\n"
            + "[/enterprises/one/servers/s1/compgroups/G]\nState=3\n"
            + "[/enterprises/one/servers/s1/compgroups/G/components/C]\nState=1\nRunMode=Batch\nType=T\n"
            + "[/enterprises/one/servers/s1/compgroups/G/components/C/parameters]\nCFGApplicationName=App\n"
            + "[/enterprises/one/servers/s1/compgroups/G/components/D]\nState=x\n");
        w.close();
        SiebNSDatParser p = new SiebNSDatParser();
        // Enterprise two is listed even though it has neither parameters nor servers.
        assertArrayEquals(new String[] {"one", "two"}, p.getEnterpriseNames(file.getPath()));

        SiebelEnterprise ent = p.parseFile(file.getPath(), "one");
        // Parameter names are looked up lower-cased, and the spaces around '=' are trimmed, so
        // 'Lang = enu' is read back as lang with the value enu.
        assertEquals("enu", ent.getParameters().get("lang"));
        // Owner=x sits under enterprise two, so enterprise one has no attributes.
        assertTrue(ent.getAttributes().isEmpty());
        SiebelServer s = (SiebelServer)ent.getServers().get("s1");
        assertSame(ent, s.getParent());
        // Only the first '=' splits a line, so 'Host=h=1' keeps the value h=1.
        assertEquals("h=1", s.getParam("host"));
        assertEquals("8.1", s.getAttribute("version"));
        // State 2 reads as disabled, and the group's 3 is not enabled either, while component C's
        // State=1 is.
        assertEquals("disabled", s.getStateString());
        assertFalse(s.isEnabled());
        SiebelCompGroup g = (SiebelCompGroup)s.getCompGroups().get("G");
        assertEquals(3, g.getState());
        assertFalse(g.isEnabled());
        SiebelComponent c = (SiebelComponent)g.getComponents().get("C");
        assertTrue(c.isEnabled());
        assertEquals("Batch", c.getRunMode());
        assertEquals("T", c.getType());
        assertEquals("App", c.getParam("cfgapplicationname"));
        // A State that is not a number reads as 0 instead of failing the parse.
        assertEquals(0, ((SiebelComponent)g.getComponents().get("D")).getState());
    }
}
