/*
 * Holds one install folder path found by discovery; the path is never changed after construction.
 */
package oracle.sysman.siebel.management.emagent.discovery;

/**
 * An install folder found on this host.
 */
public class DiscoveryResult {
    private String dir;

    public DiscoveryResult(String dir) {
        this.dir = dir;
    }

    public String getDir() { return dir; }
}
