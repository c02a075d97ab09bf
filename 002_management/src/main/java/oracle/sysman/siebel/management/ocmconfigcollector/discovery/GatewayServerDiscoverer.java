/*
 * Scans all processes once, at construction, and then answers from the single result it keeps.
 * findServiceDirs collects an install folder for each process whose command line has an argument
 * named siebsvc inside a bin folder. GatewayDirectoryChecker then picks the candidate that matches
 * the port. The result may be null, and every getter handles that case.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import oracle.sysman.siebel.management.emagent.discovery.Discoverer;
import oracle.sysman.siebel.management.emagent.discovery.DiscoveryResult;

/**
 * Finds the gateway name server installed on this host: the install folders of the running
 * service processes (program "<install>/bin/siebsvc", found in /proc/<pid>/cmdline), of which
 * GatewayDirectoryChecker chooses one.
 */
public class GatewayServerDiscoverer implements Discoverer {
    private static final String SERVICE_PROGRAM = "siebsvc";
    private static final int GATEWAY_DEFAULT_PORT = 2320;
    /**
     * Null when no service process is running or no candidate matched the port.
     */
    private DiscoveryResult installDir;

    public GatewayServerDiscoverer(int port) {
        installDir = new GatewayDirectoryChecker().findInstallDir(findServiceDirs(), port);
    }

    /**
     * The chosen install folder, or none.
     */
    public String[] getInstallDirectories() {
        return (installDir == null) ? new String[0] : new String[] {installDir.getDir()};
    }

    public DiscoveryResult getInstallDir() { return installDir; }

    public String getBinDir() {
        return (installDir == null) ? null : installDir.getDir() + File.separator + "bin";
    }

    /**
     * The name server's data file under an install folder.
     */
    public static String getDataFile(String dir) {
        return dir + File.separator + "sys" + File.separator + "siebns.dat";
    }

    /**
     * The port of "host:port", or 2320 when there is none.
     */
    public static int getPort(String gateway) {
        // Uses the last colon, so "gw.example.com:2321" gives 2321; a non-numeric text after the
        // colon throws NumberFormatException.
        int colon = gateway.lastIndexOf(':');
        return (colon < 0) ? GATEWAY_DEFAULT_PORT : Integer.parseInt(gateway.substring(colon + 1));
    }

    /**
     * DiscoveryResults of the install folders of the service programs running, in process order.
     */
    private static ArrayList findServiceDirs() {
        ArrayList dirs = new ArrayList();
        // listFiles gives null when /proc does not exist, and the loop condition treats that as no
        // processes.
        File[] procs = new File("/proc").listFiles();
        for(int i = 0; procs != null && i < procs.length; i++) {
            // Only numeric entries are processes; entries such as self are skipped.
            if(!procs[i].getName().matches("[0-9]+"))
                continue;
            String[] args;
            try {
                // cmdline separates arguments with NUL bytes; they are decoded with the default
                // charset.
                args = new String(Files.readAllBytes(new File(procs[i], "cmdline").toPath())).split("\0");
            } catch(Exception e) {
                continue;   // the process has ended or is not readable
            }
            for(int j = 0; j < args.length; j++) {
                File bin = new File(args[j]).getParentFile();
                // The program may be any argument, for example one run by an interpreter. The
                // install folder is the parent of bin, so /opt/gw/bin/siebsvc gives /opt/gw.
                if(new File(args[j]).getName().equals(SERVICE_PROGRAM) && bin != null && bin.getName().equals("bin")
                        && bin.getParent() != null) {
                    dirs.add(new DiscoveryResult(bin.getParent()));
                    // At most one candidate per process, so a folder appears twice only when
                    // several processes run from the same install.
                    break;
                }
            }
        }
        return dirs;
    }
}
