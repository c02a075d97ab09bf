/*
 * Command-line tool that writes a nested description of the local gateway, its enterprises, their
 * servers, component groups and components through OCMSiebelXMLWriter. With -ss yes, it instead
 * asks the Windows service controller for the service whose binary path contains the install
 * directory, and prints that server with its install directory. Otherwise generateDescription
 * walks each discovered install directory and writes to standard output and to siebel_config.cfg
 * under oracleHome's state/temp directory. Properties are cloned at each level, so values added
 * for one server or group do not reach its siblings. Two static fields carry shared state: the
 * output stream, closed by main, and the current install directory, read by generateServer.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.siebel.management.emagent.Options;
import oracle.sysman.siebel.management.emagent.SiebelNames;
import oracle.sysman.siebel.management.emagent.discovery.Discoverer;
import oracle.sysman.siebel.management.emagent.discovery.SiebelCompGroup;
import oracle.sysman.siebel.management.emagent.discovery.SiebelComponent;
import oracle.sysman.siebel.management.emagent.discovery.SiebelEnterprise;
import oracle.sysman.siebel.management.emagent.discovery.SiebelServer;

public class OCMEMGatewayAgent implements SiebelNames{
    private static String SIEBEL_OUTPUT_FILE = "siebel_config.cfg";
    /**
     * Opened by generateDescription and flushed and closed in main's finally block, so it stays
     * null on the -ss path.
     */
    private static BufferedOutputStream buffOut = null;
    /**
     * Set to each lowercased install directory in turn by generateDescription, and copied into
     * every server's properties as agentOracleHome.
     */
    private static String agentOracleHome = null;
    
    public OCMEMGatewayAgent() {}
    
    public static void main(String[] args) {
        // Passing true means a missing -e is not an error.
        Options opts = new Options(args,true);
        try {
            // Compares exactly with "yes"; any other value, including the default "no", takes the
            // full description path.
            if(opts.getSearchServer().equals("yes"))
            {
                String winDir = System.getProperty("windir");
                ArrayList serviceNames = getServiceNames(winDir);
                // The install directory is lowercased here, and getServerName lowercases both
                // sides again before comparing.
                String serverName = getServerName(serviceNames, (opts.getInstallDir()).toLowerCase(),winDir);
                // Nothing is printed when no service's binary path matched.
                if ((serverName == null) || ("".equals(serverName)))
                    return;
                OCMSiebelXMLWriter w = new OCMSiebelXMLWriter(System.out);
                w.startServer(serverName);
                Properties props = new Properties();
                props.put("filesystem:installdir",opts.getInstallDir());
                w.writeProps(props);
                w.endServer();
            }
            else
            {
                generateDescription(opts.getOracleHome());
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            // buffOut is still null if generateDescription failed before opening the file; close
            // errors are ignored.
            if(buffOut != null){
                try{
                    buffOut.flush();
                    buffOut.close();
                }catch(Exception e){}
            }
        }
    }
    
    public static void generateDescription(String oracleHome) throws Exception {
        GatewayServerDiscoverer gdis = getDiscoverer();
        String installDirs[] = gdis.getInstallDirectories();
        String pathSep = System.getProperty("file.separator");
        // For oracleHome "/oh" on a "/" system, the output file is
        // "/oh/state/temp/siebel_config.cfg"; that directory must already exist for
        // FileOutputStream to open the file.
        String filePath = oracleHome+pathSep+"state"+pathSep+"temp"+pathSep;             
        
        buffOut = new BufferedOutputStream(new FileOutputStream(filePath + SIEBEL_OUTPUT_FILE));
        
        OCMSiebelXMLWriter writer = new OCMSiebelXMLWriter(System.out, buffOut);
        
        writer.writeHeader();
        
        for(int i = 0; i < installDirs.length; i++) {
            // The lowercased form is used for the data file, the port lookup and the properties
            // alike.
            String dir = installDirs[i].toLowerCase();
            agentOracleHome = dir;
            String file = GatewayServerDiscoverer.getDataFile(dir);
            Properties gatewayprops = new Properties();
            gatewayprops.put("SIEBEL_GATEWAY", getHostname());
            // The port comes from siebenv.sh in this directory: 2320 by default or on Windows, and
            // -1 if the file could not be read.
            String port = Integer.toString(GatewayDirectoryChecker.getGatewayPort(dir));
            gatewayprops.put("SIEBEL_PORT", port);
            // Cloned before the directory and host entries are added, so enterprise properties
            // start with only SIEBEL_GATEWAY and SIEBEL_PORT.
            Properties enterpriseprops = (Properties)gatewayprops.clone();
            // The directory to look for the components beneath this enterprise
            gatewayprops.put("filesystem:installdir",dir);
            gatewayprops.put("OcmProxyOracleHome",dir);
            gatewayprops.put("host",getHostname());
            generateGateway(writer,gdis,gatewayprops);
            SiebNSDatParser parser = new SiebNSDatParser();
            // Each enterprise named in the data file is parsed with a fresh parser and gets its
            // own copy of the enterprise properties.
            String[] enterprises = parser.getEnterpriseNames(file);                      
            for(int j = 0; j < enterprises.length; j++) {
                String name = enterprises[j];                      
                SiebNSDatParser entparser = new SiebNSDatParser();
                SiebelEnterprise ent = entparser.parseFile(file, name);
                generateEnterprise(writer,ent,(Properties)enterpriseprops.clone(),name,dir);
            }
        }
        // The footer is written once, after all install directories, to pair with the single
        // header above.
        writer.writeFooter();        
    }
    
    private static void generateEnterprise(OCMSiebelXMLWriter writer, SiebelEnterprise ent,
        Properties enterpriseprops, String enterprise, String installDir) throws Exception {
        
        // Now the enterprise properties
        Properties serverprops = (Properties)enterpriseprops.clone();
        // Servers inherit SIEBEL_ENTERPRISE, but this clone is taken before host and
        // OcmProxyOracleHome are added below, so those enterprise values do not pass to servers.
        serverprops.put("SIEBEL_ENTERPRISE", enterprise); 
        writer.startEnterprise(enterprise, null, null);
        enterpriseprops.put("host", getHostname());
        enterpriseprops.put("OcmProxyOracleHome",installDir);
        writer.writeProps(enterpriseprops);
        writer.writeOCMParams(ent.getParameters());
        writer.writeOCMParams(ent.getAttributes());        
        
        // The enterprise is ended before any of its servers is started.
        writer.endEnterprise();
                 
        // Traverse Servers
        Map serverMap = ent.getServers();
        Iterator i = serverMap.keySet().iterator();
        while(i.hasNext()) {
            String serverName = (String)i.next();
            SiebelServer s = (SiebelServer)serverMap.get(serverName);
            // Each server gets its own clone, so values generateServer adds for one server are
            // absent for the next.
            generateServer(writer,s,(Properties)serverprops.clone());                     
        }       
    }
    
    public static GatewayServerDiscoverer getDiscoverer() {
        return new GatewayServerDiscoverer(-1);
    }
    
    public static SiebelEnterprise getEnterprise(String enterprise, String datFile) throws
        FileNotFoundException, IOException, Exception {
        SiebNSDatParser p = new SiebNSDatParser();
        return p.parseFile(datFile, enterprise);
    }
    
    /**
     * Works on a clone, so the caller's properties stay unchanged. The install directory and port
     * put here come from the discoverer and GatewayServerDiscoverer.getPort, replacing the values
     * the caller set.
     */
    private static void generateGateway(OCMSiebelXMLWriter writer, Discoverer gdis, Properties props) throws Exception {
        Properties gatewayprops = (Properties)props.clone();
        gatewayprops.put("SIEBEL_BINDIR", gdis.getBinDir());
    
        gatewayprops.put("filesystem:installdir", gdis.getInstallDir().getDir());        
        
        String gateway = props.getProperty("SIEBEL_GATEWAY");
        gatewayprops.put("SIEBEL_PORT", Integer.toString(GatewayServerDiscoverer.getPort(gateway))); 
        writer.startGateway(gateway);
        writer.writeProps(gatewayprops);                
        writer.endGateway();
    }
    
    private static void generateServer(OCMSiebelXMLWriter writer, SiebelServer s, Properties props) throws Exception {
        // The host comes from the server's "host" parameter, else "target"; if both are absent, no
        // host properties are set and the server is started with a null host.
        String host = s.getParam("host");
        if(host == null)
            host = s.getParam("target");
        if(host != null) {
            host = getFQDN(host);
            props.put("host", host);
            props.put("OcmProxyHost", host);
        }
        
        props.put("agentOracleHome", agentOracleHome);
                
        writer.startServer(s.getName(),host);
        
        // A server install directory sets filesystem:installdir, and its lowercased form becomes
        // OcmProxyOracleHome.
        String installDir = s.getInstalldir();
        if(installDir != null) {
            props.put("filesystem:installdir", installDir);
            props.put("OcmProxyOracleHome", installDir.toLowerCase());
        }
        
        // Bin directory order: the server's SIEBEL_BINDIR parameter, else one derived from the
        // install directory, else none.
        String binDir = s.getParam("SIEBEL_BINDIR");
        if(binDir == null && installDir != null)
            binDir = getBinDir(installDir);
        if(binDir != null)
            props.put("SIEBEL_BINDIR", binDir);
        
        // Log directory order: filesystem:logdir, then logdir, then the install directory plus
        // log. For example, "/u01/app" gives "/u01/app/log" and "D:\app" gives "D:\app\log".
        String logDir = s.getParam("filesystem:logdir");
        if(logDir == null)
            logDir = s.getParam("logdir");
        
        if(logDir == null && installDir != null){
        	logDir = getLogDir(installDir);
        }
        
        if(logDir != null){
        	props.put("filesystem:logdir", logDir);
        }
        
        props.put("SIEBEL_SERVER", s.getName());
        
        props.remove("SIEBEL_DISCOVERY_STATE");
        props.put("SIEBEL_DISCOVERY_STATE", s.getStateString());		//it will also overwrite the earlier values
        writer.writeProps(props);
        printParam(writer,"dschartserver", s.getParam("dschartserver"));
               
        // The version comes from the parameters first and from the attributes only when no
        // parameter exists; if neither exists, nothing is written.
        String version =  s.getParam("version");
        if(version == null)
            version = s.getAttribute("version");
        if(version != null)
            writer.writeParam("version", version);
            
        Map tempMap = s.getParameters();	
        tempMap.remove("host"); 		// the host parameter was already written with the properties
        writer.writeOCMParams(tempMap);
        
        writer.endServer();

        Iterator group_iter = s.getCompGroups().keySet().iterator();
        while(group_iter.hasNext()) {
           String groupname = (String)group_iter.next();
           SiebelCompGroup server_cg = (SiebelCompGroup)s.getCompGroups().get(groupname);
           SiebelCompGroup ent_cg = (SiebelCompGroup)((SiebelEnterprise)s.getParent()).getCompGroups().get(groupname);
           // A group is written when its server state equals 3, or when it is enabled both on the
           // server and in the parent enterprise's group of the same name.
           if(server_cg.getState() == 3 ||
                  (server_cg.isEnabled() && ent_cg.isEnabled())) { 
                // Each group gets a clone carrying SIEBEL_COMPGROUP, so the server's properties
                // are not changed.
                Properties groupprops = (Properties)props.clone();
                groupprops.put("SIEBEL_COMPGROUP", groupname);
                generateCompGroup(writer, server_cg, groupprops);
            }
        }
    }    
    
    private static String getHostname() throws Exception {
        return getFQDN(InetAddress.getLocalHost().getHostName());
    }
    
    /**
     * An unknown name makes InetAddress.getByName throw UnknownHostException, which propagates to
     * the caller.
     */
    private static String getFQDN(String host) throws Exception {
        return InetAddress.getByName(host).getCanonicalHostName();
    }
    
    /**
     * The separator is chosen from the path itself: any '/' gives "/bin", otherwise "\bin", so
     * "D:\app" gives "D:\app\bin".
     */
    private static String getBinDir(String installDir) {
        if(installDir.indexOf("/") >= 0)
            return installDir + "/bin";
        return installDir + "\\bin";
    }
    
    private static String getLogDir(String installDir) {
        if(installDir.indexOf("/") >= 0)
            return installDir + "/log";
        return installDir + "\\log";
    }
    
    /**
     * Writes the group element with its properties and parameters, then one component element for
     * each component that is enabled or whose state equals 3. Components use the group's host,
     * which is null when the server had none.
     */
    private static void generateCompGroup(OCMSiebelXMLWriter writer, SiebelCompGroup compgroup, Properties groupprops) throws Exception {
        String compGroupName = compgroup.getName();
        String host = (String)groupprops.get("host");
        writer.startCompGroup(compGroupName, host);
        writer.writeProps(groupprops);
        writer.writeOCMParams(compgroup.getParameters());        
        writer.endCompGroup();
        Iterator comp_iter = compgroup.getComponents().keySet().iterator();
        while(comp_iter.hasNext()) {
            String compname = (String)comp_iter.next();
            SiebelComponent c = (SiebelComponent)compgroup.getComponents().get(compname);
            if(c.isEnabled() || c.getState() == 3) {
                String runMode = c.getRunMode();
                String compType = c.getType();                
                // Each component gets a clone, so SIEBEL_COMPNAME does not carry into the next
                // component.
                Properties compprops = (Properties)groupprops.clone();
                compprops.put("SIEBEL_COMPNAME", compname);
                
                writer.startComponent(compname, host);
                writer.writeParam("SIEBEL_DISCOVERY_STATE", c.getStateString());
                writer.writeProps(compprops);
                writer.writeParam("SIEBEL_RUNMODE", runMode);
                writer.writeParam("SIEBEL_COMPTYPE", compType);
                // Parameters are looked up by the lowercased names "cfgapplicationname" and
                // "highinteractivity"; unlike printParam, writeParam is called here even when the
                // value is null.
                writer.writeParam("SIEBEL_APPNAME", c.getParam("CFGApplicationName".toLowerCase()));
                writer.writeParam("SIEBEL_HIGHINTERACTIVITY", c.getParam("HighInteractivity".toLowerCase()));
               // Only components whose type is AppObjMgr, in any letter case, add configfile and
               // actuatereportserverhost.
               if(compType != null && compType.equalsIgnoreCase("AppObjMgr")){
                printParam(writer,"configfile", c.getParam("configfile"));
                printParam(writer,"actuatereportserverhost", c.getParam("actuatereportserverhost"));
                } 
                
                writer.writeOCMParams(c.getParameters());
                
                writer.endComponent();
            }

        }
    }
    
    
    /**
     * Writes the parameter only when the value is non-null, non-empty and not the placeholder
     * CHANGE_ME in any letter case.
     */
    private static void printParam(OCMSiebelXMLWriter writer,String param, String value) throws Exception {
        if(value != null && ! value.equalsIgnoreCase("CHANGE_ME") && value.length()>0){
        writer.writeParam(param, value);
    }
    }
    
    /**
     * Runs "sc query state= all" from system32 under windir and, for each line starting with
     * SERVICE_NAME, collects every ':'-separated token after the label. Errors are printed, and
     * the names gathered so far are returned, possibly none.
     */
    private static ArrayList getServiceNames(String windir) {
        ArrayList serviceNames = new ArrayList();
        try {
            Process p = Runtime.getRuntime().exec(windir+"\\system32\\"+"sc query state= all");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while((line = input.readLine()) != null) {
                int i = 0;
                if (line.startsWith("SERVICE_NAME")){
                    StringTokenizer tokens = new StringTokenizer(line, ":");
                    while(tokens.hasMoreTokens()){
                        if(i==0){
                            // skip the "SERVICE_NAME" label
                            tokens.nextToken();
                            i++;
                        } else {
                            serviceNames.add(tokens.nextToken());
                        }
                    }
                }   
            }
            input.close();
        } catch(Exception err) {
            err.printStackTrace();
        }
        return serviceNames;
    }
    
    /**
     * Runs "sc.exe qc" for each service and returns the server name taken from the -s argument of
     * the first service whose binary path contains installDir, ignoring case. It returns null when
     * no service matches.
     */
    private static String getServerName(ArrayList serviceNames, String installDir,String windir) {
        String l_tempInstallDir = null;
        String line = null;
        String output = null;
        boolean found = false;
        try {
            for (int i=0; i< serviceNames.size(); i++)
            {
                String serviceName = (String)serviceNames.get(i);
                Process p = Runtime.getRuntime().exec(windir+"\\system32\\"+"sc.exe qc " + serviceName);
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // Once found is set, each line read afterwards is discarded unexamined. The first
                // match is kept, though the remaining services are still queried.
                while (((line = input.readLine()) != null) && (!found))
                {
                    int length = 0;
                    // The label must appear after the first character of the line. The path is
                    // everything after the colon that follows the label, so colons inside a path
                    // such as "D:\app" are kept.
                    if (line.indexOf("BINARY_PATH_NAME") > 0)
                    {
                        StringTokenizer tokens = new StringTokenizer(line, ":");
                        for (int j=0;tokens.hasMoreTokens() && j==0;)
                        {
                            l_tempInstallDir = tokens.nextToken();
                            length = l_tempInstallDir.length();
                            j++;
                        }
                        l_tempInstallDir = line.substring(length+1,line.length());
                        if(l_tempInstallDir.toLowerCase().indexOf(installDir.toLowerCase()) >= 0)
                        {
                            // For a path ending "... -s srv1 -g host1", the last "-s" is found and
                            // the name runs from three characters past it up to the next space,
                            // giving "srv1". A line lacking either is skipped.
                            int beginIndex = line.lastIndexOf("-s");
                            if (beginIndex == -1)continue;
                            int endIndex = line.indexOf(" ",beginIndex+3);
                            if (endIndex == -1)continue;
                            output = line.substring(beginIndex+3,endIndex);
                            found = true;
                            
                        }
                    }
                }
                input.close();
            }
        } catch(Exception ex) {
                ex.printStackTrace();
        }
        return output;      
    }
}
