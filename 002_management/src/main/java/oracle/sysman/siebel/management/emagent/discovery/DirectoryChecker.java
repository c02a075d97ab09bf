package oracle.sysman.siebel.management.emagent.discovery;

import java.util.ArrayList;

/**
 * Chooses an install folder among candidates.
 */
public interface DirectoryChecker {
    /**
     * Returns the first of installDirs (DiscoveryResults) that fits, or null.
     */
    public DiscoveryResult findInstallDir(ArrayList installDirs, int port);
}
