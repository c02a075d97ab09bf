/*
 * Finds which candidate install directory belongs to a gateway on a given port by reading the port
 * from each directory's siebenv.sh. findInstallDir walks the candidates in list order. It returns
 * the first one whose port, as read by getGatewayPort, equals the requested port, or null when
 * none does.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.siebel.management.emagent.discovery.DirectoryChecker;
import oracle.sysman.siebel.management.emagent.discovery.DiscoveryResult;

public class GatewayDirectoryChecker implements DirectoryChecker {
    /**
     * Matches a line such as "SIEBEL_GATEWAY=host1:2321;export SIEBEL_GATEWAY", where group 5
     * captures 2321. The port part is optional, but a ';' must follow the host or port for the
     * line to match.
     */
    protected static final Pattern GATEWAY_PATTERN = Pattern.compile("^(SIEBEL_GATEWAY=)([a-zA-Z0-9\\.]+)((:)([0-9]+))?(;.*)($)");            
    private static final int GATEWAY_DEFAULT_PORT = 2320;

    public GatewayDirectoryChecker() {
    }
    
    public DiscoveryResult findInstallDir(ArrayList installDirs, int port) {
       Iterator i = installDirs.iterator();
       DiscoveryResult dir;
       while(i.hasNext()) {
          dir = (DiscoveryResult)i.next();
          if(checkDir(dir, port))
              return dir;
       }
       return null;
    }
    
    /**
     * Accepts a directory whose siebenv.sh gives the port asked for, or the default port when
     * the port is negative.
     */
    private boolean checkDir(DiscoveryResult dir, int port) {
        int portno = getGatewayPort(dir.getDir());
        // An unreadable directory yields -1, which never equals the compared value, since that
        // value is either 2320 or a non-negative port.
        return (portno == (port < 0 ? GATEWAY_DEFAULT_PORT : port));
    }
    
    public static int getGatewayPort(String dir) {
        try {
            char separator = File.separatorChar;
            // With a backslash separator the file is not read and the default port is assumed.
            if(separator == '\\')
                    return GATEWAY_DEFAULT_PORT;
            try(BufferedReader r = new BufferedReader(new FileReader(dir + separator + "siebenv.sh"))) {
    
            String line;
            Matcher m;
            while((line = r.readLine()) != null) {
            	m = GATEWAY_PATTERN.matcher(line);
                // Only the first matching line counts; a match without a port gives 2320.
                if(m.find()) {
                    if(m.groupCount() >= 5 && m.group(5) != null) {
                        return new Integer(m.group(5)).intValue();
                    } else
                        return GATEWAY_DEFAULT_PORT;
                }
            }
            }
        } catch(Exception e) {}
        // Reached when the file is missing or unreadable or no line matches, since any exception
        // above is swallowed.
        return -1;
    }
}
