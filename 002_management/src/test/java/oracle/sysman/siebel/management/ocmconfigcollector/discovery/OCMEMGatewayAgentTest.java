/*
 * Copies a sample install from the test stubs into a temporary folder and appends a second
 * enterprise to its data file. It then starts the install's bin/siebsvc script with sh, so process
 * discovery finds the copy by its command line. The gateway agent's standard output is captured
 * and must equal the cfg file it writes under the home's state/temp folder. Finally the test
 * checks the order of the targets and some of their properties.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCMEMGatewayAgentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The description of the sample host's gateway, on stdout and in the cfg file; each enterprise on its own. */
    @Test
    public void describesSampleGateway() throws Exception {
        Path src = Paths.get("../stubs/gateway-host/gateway");
        Path install = tmp.getRoot().toPath().resolve("gateway");
        // Files.walk gives each folder before its contents, so copying a folder creates it before
        // the files inside it are copied.
        for(Iterator i = Files.walk(src).iterator(); i.hasNext();) {
            Path p = (Path)i.next();
            Files.copy(p, install.resolve(src.relativize(p).toString()));
        }
        // Adds server app3 of a new enterprise crm, with only a state attribute.
        Files.write(install.resolve("sys/siebns.dat"), "[/enterprises/crm/servers/app3]\nState=1\n".getBytes(),
            StandardOpenOption.APPEND);
        File home = tmp.newFolder("home");
        // Created beforehand for the cfg file the agent writes there.
        new File(home, "state/temp").mkdirs();
        // Run through sh, so the command line shows .../bin/siebsvc as an argument rather than as
        // the program.
        Process gateway = new ProcessBuilder("sh", install + "/bin/siebsvc").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            OCMEMGatewayAgent.main(new String[] {"-o", home.getPath()});
        } finally {
            // Standard output is restored and the script process is killed even when main throws.
            System.setOut(stdout);
            gateway.destroy();
        }
        String xml = out.toString("UTF-8");
        assertEquals(xml, new String(Files.readAllBytes(new File(home, "state/temp/siebel_config.cfg").toPath()), "UTF-8"));

        ArrayList targets = new ArrayList();
        // Captures each target's type suffix and name in document order; the gateway's name is
        // left out of the list.
        Matcher m = Pattern.compile("TYPE=\"siebel_(\\w+)\" NAME=\"([^\"]*)\"").matcher(xml);
        while(m.find())
            targets.add(m.group(1).equals("gateway") ? "gateway" : m.group(1) + " " + m.group(2));
        assertEquals(Arrays.asList(new String[] {"gateway", "enterprise sba", "server app1", "compgroup Sales",
            "component SalesObjMgr_enu", "server app2", "compgroup Integration",
            "component IntegrationObjMgr_enu", "component TaskRunner", "enterprise crm", "server app3"}), targets);
        // The text between enterprise sba and its first server holds only the enterprise's own
        // properties.
        String enterprise = xml.substring(xml.indexOf("NAME=\"sba\""), xml.indexOf("NAME=\"app1\""));
        assertTrue(enterprise.contains("NAME=\"SIEBEL_PORT\" VALUE=\"2320\""));
        assertTrue(enterprise.contains("NAME=\"lang\" VALUE=\"enu\""));
        assertTrue(enterprise.contains("NAME=\"description\" VALUE=\"Sample enterprise\""));
        // a server of the second enterprise without a host parameter gets none
        assertFalse(xml.substring(xml.indexOf("NAME=\"app3\"")).contains("NAME=\"host\""));
    }
}
