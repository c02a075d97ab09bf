package oracle.sysman.siebel.management.emagent.discovery;

/**
 * Finds an install folder on this host.
 */
public interface Discoverer {
    /** The bin folder of the install folder found, or null. */
    public String getBinDir();

    /** The install folder found, or null. */
    public DiscoveryResult getInstallDir();
}
