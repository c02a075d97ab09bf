/*
 * Turns a command-line array into option values, then checks that the required ones are present. A
 * failure is recorded as a flag plus a single message, and later failures overwrite that message.
 * Each option is a "/" or "-" prefix followed by a name matched on its first letter, and it takes
 * the next argument as its value. The first bare argument becomes the command. Callers construct
 * it, check isError and getError, then read the getters or getProperties, which maps the set
 * values to named keys.
 */
package oracle.sysman.siebel.management.emagent;

import java.util.Properties;

/* Process command-line options for EM Agent */

public class Options {
    private String gateway = null;
    private String enterprise = null;
    private String user = null;
    private String password = null;
    private String server = null;
    private String component = null;
    /**
     * Holds only the most recent failure: with both user and gateway missing, the checks run in
     * order and the message ends as "Gateway server not specified!".
     */
    private String optionErrMsg;
    private boolean optionError = false;
    private boolean ignoreEnterprise = false;
    private String installDir = null;
    private String webServerHost = null;
    private String logDir = null;
    private String oracleHome = null;

    private String command = null;
    private String configFile = null;
    private String appConfig = null;
    private String backupFile = "";
    /**
     * Default file name returned by getXMLConfig, replaced by the value after -x.
     */
    private String compDefFile = "siebelcompdef.xml";
    private String topologyFileName = null;

    /**
     * Set by -ss; stays "no" unless that option is given.
     */
    private String searchServer = "no";

    public Options(String[] args){ 
        processArgs(args);
    }
    
    /* If constructed will ignore the presence/absence of the EnterpriseName option
    */
    public Options(String[] args, boolean ignoreEnterprise) { 
        // Must be set before processArgs, because the enterprise check at the end of parsing reads
        // it.
        this.ignoreEnterprise = ignoreEnterprise;
        processArgs(args);
    }
    
    private void processArgs(String[] args) {
        for(int i=0; i < args.length; i++) {
            // Only one prefix character is removed, so "--user" becomes "-user", which matches no
            // letter and is reported as an unknown option.
            if(args[i].startsWith("/") || args[i].startsWith("-")) {
                String option = args[i].substring(1);
                // Lowercasing makes "-G host" and "-g host" the same, and any word with the right
                // first letter also works, so "-gateway host" sets the gateway.
                option = option.toLowerCase();
                // The exact "ss" test must come before the "s" prefix test, otherwise -ss would
                // set the server instead of searchServer.
                if(option.equalsIgnoreCase("ss")) {
                    // Each recognized option consumes the following argument as its value, and the
                    // loop skips over it.
                    i++;
                    searchServer = args[i];
                }
                else if(option.startsWith("f")) {
                    i++;
                    configFile = args[i];
                }
                else if(option.startsWith("b")) {
                    i++;
                    backupFile = args[i];
                }
                else if(option.startsWith("a")) {
                    i++;
                    appConfig = args[i];
                }
                else if(option.startsWith("g")) {
                    i++;
                    gateway = args[i];
                }
                else if(option.startsWith("e")) {
                    i++;
                    enterprise = args[i];
                }
                else if(option.startsWith("w")) {
                    i++;
                    webServerHost = args[i];
                }
                else if(option.startsWith("u")) {
                    i++;
                    user = args[i];
                }
                else if(option.startsWith("c")) {
                    i++;
                    component = args[i];
                }
                else if(option.startsWith("p")) {
                    i++;
                    password = args[i];
                }
                else if(option.startsWith("o")) {
                    i++;
                    oracleHome = args[i];
                }
                else if(option.startsWith("s")) {
                    i++;
                    server = args[i];
                }
                else if(option.startsWith("i")) {
                    i++;
                    installDir = args[i];
                }
                else if(option.startsWith("l")) {
                    i++;
                    logDir = args[i];
                }
                else if(option.startsWith("x")) {
                    i++;
                    compDefFile = args[i];
                }
                else if(option.startsWith("t")) {
                    i++;
                    topologyFileName = args[i];
                }
                else {
                    // An unknown option is recorded but parsing continues, and a later check may
                    // overwrite this message.
                    optionErrMsg = "Unknown option \"" + option + "\"!";
                    optionError = true;
                }
            } else {
                // Only the first bare argument is taken as the command; any further bare argument
                // is an error.
                if(command == null)
                    command = args[i];
                else {
                    optionErrMsg = "Not an option \"" + args[i] + "\"!";
                    optionError = true;
                }
            }
        }
                
        // The required-option checks run only when no -a value was given; with -a, no option is
        // required.
        if(appConfig == null) {
           // Without a web server host, the password, user and gateway are required; with one,
           // only oracleHome is.
           if(webServerHost == null) {
                if(password == null) {
                    optionErrMsg = "Password not specified!";
                    optionError = true;
                }
        
                if(user == null) {
                    optionErrMsg = "User not specified!";
                    optionError = true;
                }
                if(gateway == null) {
                    optionErrMsg = "Gateway server not specified!";
                    optionError = true;
                }
            } else {
                if(oracleHome == null) {
                    optionErrMsg = "OracleHome not specified";
                    optionError = true;
                }
            }
            // The enterprise is required unless the two-argument constructor was given true.
            if(!ignoreEnterprise && enterprise == null) {
                optionErrMsg = "Siebel Enterprise not specified!";
                optionError = true;
            }
            
        }
        
    }
    
    public String getError() { return optionErrMsg;}
    public boolean isError() { return optionError;}
    public String getGateway() { return gateway; }
    public String getUser() { return user; }
    public String getPassword() { return password; }
    public String getEnterprise() { return enterprise; }
    public String getComponent() { return component; }
    public String getServer() { return server; }
    /**
     * Returns the -f value, whereas getAppConfig returns the -a value.
     */
    public String getAppConfigFile() { return configFile; }
    public String getAppConfig() { return appConfig; }
    public String getWebserverHost() { return webServerHost; }
    public String getInstallDir() { return installDir; }
    public String getSearchServer() { return searchServer; }

    /**
     * Builds a fresh Properties holding only the options that were set, because Properties rejects
     * null values. For installDir "/opt/app" with a "/" separator, it adds SIEBEL_BINDIR
     * "/opt/app/bin" and filesystem:installdir "/opt/app".
     */
    public Properties getProperties() {
        Properties p = new Properties();
            if(installDir != null) {
               p.put("SIEBEL_BINDIR", installDir + System.getProperty("file.separator") + "bin");
               p.put("filesystem:installdir", installDir);
            }
        
            // With its default of "no", SEARCH_SERVER is written even when -ss was not given.
            if(searchServer != null) {
               p.put("SEARCH_SERVER", searchServer);
            }
            
            if(gateway != null)
                p.put("SIEBEL_GATEWAY", gateway);
            if(enterprise != null)
                p.put("SIEBEL_ENTERPRISE", enterprise);
            if(user != null)
                p.put("SIEBEL_USER", user);
            if(password != null)
                p.put("SIEBEL_PASSWORD", password);
            if(server != null)
                p.put("SIEBEL_SERVER", server);
            if(webServerHost != null)
                p.put("WEB_SERVER", webServerHost);
            if(logDir != null)
                p.put("filesystem:logdir", logDir);
            if(component != null)
                p.put("SIEBEL_COMPNAME", component);
            if(oracleHome != null)
                p.put("ORACLE_HOME", oracleHome);
               
        return p;
    }
    
    public String getOracleHome() { return oracleHome; }
    public String getCommand() { return command; }
    /**
     * backupFile starts as an empty string, so this returns "" rather than null when -b is absent.
     */
    public String getBackupFile() { return backupFile; }
    public String getXMLConfig() { return compDefFile; }
    public String getTopologyFileName() { return topologyFileName; }
}
