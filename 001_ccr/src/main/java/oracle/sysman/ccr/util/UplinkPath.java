package oracle.sysman.ccr.util;

/**
 * Relative paths of the directories used by the uplink. They are rooted
 * at the live link dir, or at the agent home in grid agent mode.
 */
public class UplinkPath {

    /** Config dir is under LIVE_LINK_DIR. */
    public static final String CONFIG_DIR = "config";

    /** Subdirectory holding default configuration files. */
    static final String DEFAULT_CONFIG_DIR = "default";

    /** Log dir is under LIVE_LINK_DIR. */
    static final String LOG_DIR = "log";

    /** Live link dir is a subdir of the agent's home dir. */
    static String LIVE_LINK_DIR = "ccr";

    /** Inventory dir is under LIVE_LINK_DIR */
    static final String INVENTORY_DIR = "inventory";

    /**
     * Pending inventory record for deferred inventory mode.
     */
    public static final String INVENTORY_PENDING_DEPLOYMENT_DIR = "pending";

    /** State root dir, under SYSMAN_DIR in grid agent mode. */
    static final String STATE_ROOT_DIR = "cmdb";

    /** State dir. */
    static final String STATE_DIR = "state";

    /** Review dir is under STATE_DIR. */
    static final String STATE_REVIEW_DIR = "review";

    /** Temp dir is under STATE_DIR. */
    static final String STATE_TEMP_DIR = "temp";

    /** Prev dir is under STATE_DIR. */
    static final String STATE_PREV_DIR = "previous";

    /** Upload dir is under STATE_DIR. */
    static final String STATE_UPLOAD_DIR = "upload";

    /** Diagnostic dir is under STATE_DIR. */
    static final String STATE_DIAGNOSTIC_DIR = "diagnostic";

    /** Sysman agent home sub-dir */
    static final String SYSMAN_DIR = "sysman";

    /** admin dir */
    static final String ADMIN_DIR = "admin";

    /** Metadata dir is under ADMIN_DIR */
    static final String METADATA_DIR = "metadata";

    static final String SCRIPTS_DIR = "scripts";

    /** Default collection dir is under ADMIN_DIR */
    static final String DEFAULT_COLLECTION_DIR = "default_collection";

    /** Discover dir is under ADMIN_DIR */
    static final String DISCOVER_DIR = "discover";

    /** Security dir is under LIVE_LINK_DIR/admin */
    static final String SECURITY_DIR = "security";

    /** DTD dir is under ADMIN_DIR */
    static final String DTD_DIR = "dtds";

    /** Agent EMD dir is under SYSMAN_DIR */
    static final String EMD_DIR = "emd";

    /** Bin dir is under LIVE_LINK_DIR. */
    static final String BIN_DIR = "bin";

    /** Doc dir is under LIVE_LINK_DIR. */
    static final String DOC_DIR = "doc";

    /**
     * AGENT_HOME is the name of a system property, not a directory, and the value "1" turns on
     * grid agent mode.
     */
    static final String AGENT_HOME = "AGENT_HOME";

    static {
        // This block must stay above LIVE_LINK_PATH and the next static block. Static initializers
        // run in textual order, so if it were placed below them they would still see "ccr".
        if (gridAgentMode()) {
            // For Grid, paths are rooted at the agent home
            LIVE_LINK_DIR = "";
        }
    }

    // For Grid, the LIVE_LINK_PATH is empty
    //
    public static String LIVE_LINK_PATH = LIVE_LINK_DIR;

    public static String CONFIG_PATH;
    public static String DEFAULT_CONFIG_PATH;

    public static String AGENT_CONFIG_PATH;
    public static String AGENT_EMD_PATH;

    public static String INVENTORY_PATH;
    public static String INVENTORY_PENDING_DEPLOYMENT_PATH;

    public static String LOG_PATH;
    public static String METADATA_PATH;

    public static String STATE_PATH;
    public static String STATE_PREVIOUS_PATH;
    public static String STATE_REVIEW_PATH;
    public static String STATE_TEMP_PATH;
    public static String STATE_UPLOAD_PATH;
    public static String STATE_DIAGNOSTIC_PATH;
    public static String DEFAULT_COLLECTION_PATH;
    public static String DISCOVER_PATH;
    public static String SECURITY_PATH;
    public static String BIN_PATH;
    public static String DOC_PATH;
    public static String DTD_HOME_PATH;

    static {

        // The mode is read once at class load, so changing the property later moves no path.
        // Outside grid mode STATE_PATH joins ccr and state and LOG_PATH joins ccr and log. In grid
        // mode they join sysman, cmdb and state, and sysman and log.
        if (gridAgentMode()) {
            // For Grid, state and config live under the agent's sysman dir
            setStatePaths(new String[]
                {SYSMAN_DIR, STATE_ROOT_DIR});
            setConfigPaths(new String[]
                {SYSMAN_DIR, STATE_ROOT_DIR});
            setLogPath(SYSMAN_DIR);
        } else {
            setStatePaths(new String[]
                {LIVE_LINK_DIR});
            setConfigPaths(new String[]
                {LIVE_LINK_DIR});
            setLogPath(LIVE_LINK_DIR);
        }

        // Agent paths ignore the mode and always sit under sysman.
        AGENT_CONFIG_PATH = FileSpec.catfile(new String[]
            {SYSMAN_DIR, CONFIG_DIR});

        AGENT_EMD_PATH = FileSpec.catfile(new String[]
            {SYSMAN_DIR, EMD_DIR});

        // The paths below are rooted at LIVE_LINK_DIR, so they follow the mode only through its
        // value.
        INVENTORY_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, INVENTORY_DIR});
        INVENTORY_PENDING_DEPLOYMENT_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, INVENTORY_DIR, INVENTORY_PENDING_DEPLOYMENT_DIR});
        METADATA_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, SYSMAN_DIR, ADMIN_DIR, METADATA_DIR});
        DEFAULT_COLLECTION_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, SYSMAN_DIR, ADMIN_DIR, DEFAULT_COLLECTION_DIR});
        DISCOVER_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, SYSMAN_DIR, ADMIN_DIR, DISCOVER_DIR});
        // Security sits directly under admin, without the sysman level that the metadata,
        // collection, discover and DTD paths have.
        SECURITY_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, ADMIN_DIR, SECURITY_DIR});
        BIN_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, BIN_DIR});
        DOC_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, DOC_DIR});
        DTD_HOME_PATH = FileSpec.catfile(new String[]
            {LIVE_LINK_DIR, SYSMAN_DIR, ADMIN_DIR, DTD_DIR});
    }

    /**
     * Returns true when the AGENT_HOME system property is "1".
     */
    public static boolean gridAgentMode() {
        boolean rc = false;
        final String agentHome = System.getProperty(AGENT_HOME);

        // Only the exact string "1" enables grid mode, so "true" or " 1" do not.
        if (agentHome != null && agentHome.equals("1")) {
            rc = true;
        }

        return rc;
    }

    /**
     * Set the config paths.
     * 
     * @param dirNames
     *            an array of directories to be prepended before the
     *            config directory
     */
    private static void setConfigPaths(String[] dirNames) {
        // Both config paths share one base, and DEFAULT_CONFIG_PATH nests default inside
        // CONFIG_PATH.
        final String base = FileSpec.catfile(dirNames);

        CONFIG_PATH = FileSpec.catfile(new String[]
            {base, CONFIG_DIR});
        DEFAULT_CONFIG_PATH = FileSpec.catfile(new String[]
            {base, CONFIG_DIR, DEFAULT_CONFIG_DIR});
    }

    /**
     * Set the log path.
     * 
     * @param base
     *            the directory to be prepended before the log directory
     */
    private static void setLogPath(String base) {
        LOG_PATH = FileSpec.catfile(new String[]
            {base, LOG_DIR});
    }

    /**
     * Set all state paths (with and without $AGENT_HOME)
     * 
     * @param dirNames
     *            an array of directories to be prepended before the
     *            state directory
     */
    private static void setStatePaths(String[] dirNames) {
        final String base = FileSpec.catfile(dirNames);

        // STATE_PATH is set first because every state subdirectory below is built from it.
        STATE_PATH = FileSpec.catfile(new String[]
            {base, STATE_DIR});
        STATE_REVIEW_PATH = FileSpec.catfile(new String[]
            {STATE_PATH, STATE_REVIEW_DIR});
        STATE_PREVIOUS_PATH = FileSpec.catfile(new String[]
            {STATE_PATH, STATE_PREV_DIR});
        STATE_TEMP_PATH = FileSpec.catfile(new String[]
            {STATE_PATH, STATE_TEMP_DIR});
        STATE_UPLOAD_PATH = FileSpec.catfile(new String[]
            {STATE_PATH, STATE_UPLOAD_DIR});
        STATE_DIAGNOSTIC_PATH = FileSpec.catfile(new String[]
            {STATE_PATH, STATE_DIAGNOSTIC_DIR});
    }
}
