/*
 * Checks how GatewayDirectoryChecker reads the gateway port from siebenv.sh in a candidate folder,
 * and how it picks a folder by that port.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import oracle.sysman.siebel.management.emagent.discovery.DiscoveryResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GatewayDirectoryCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates a new folder whose siebenv.sh holds a comment, a root line and the given lines, and
     * returns the folder's path.
     */
    private String dir(String siebenv) throws Exception {
        File dir = tmp.newFolder();
        FileWriter w = new FileWriter(new File(dir, "siebenv.sh"));
        w.write("# env\nSIEBEL_ROOT=/x; export SIEBEL_ROOT\n" + siebenv);
        w.close();
        return dir.getPath();
    }

    /** The port of siebenv.sh's gateway line, and the folder chosen by it (the default one for -1). */
    @Test
    public void readsGatewayPort() throws Exception {
        String given = dir("SIEBEL_GATEWAY=gw.example.com:2321; export SIEBEL_GATEWAY\n");
        String noPort = dir("SIEBEL_GATEWAY=gw; export SIEBEL_GATEWAY\n");
        assertEquals(2321, GatewayDirectoryChecker.getGatewayPort(given));
        // A gateway without a port gives the default 2320.
        assertEquals(2320, GatewayDirectoryChecker.getGatewayPort(noPort));
        // This form of the gateway line gives -1, and so does a folder with no siebenv.sh.
        assertEquals(-1, GatewayDirectoryChecker.getGatewayPort(dir("SIEBEL_GATEWAY=gw_1:2320; export\n")));
        assertEquals(-1, GatewayDirectoryChecker.getGatewayPort(tmp.newFolder().getPath()));

        ArrayList dirs = new ArrayList();
        dirs.add(new DiscoveryResult(given));
        dirs.add(new DiscoveryResult(noPort));
        // Port 2321 picks the first folder, whose gateway line names 2321.
        assertSame(dirs.get(0), new GatewayDirectoryChecker().findInstallDir(dirs, 2321));
        // Port -1 picks the second folder, whose line has no port.
        assertSame(dirs.get(1), new GatewayDirectoryChecker().findInstallDir(dirs, -1));
    }
}
