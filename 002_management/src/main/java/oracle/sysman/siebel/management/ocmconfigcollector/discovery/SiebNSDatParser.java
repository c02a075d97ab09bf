/*
 * Both public methods read the whole file line by line and close it even when reading fails.
 * getEnterpriseNames looks only at section headers. parseFile tracks the current section's map and
 * puts each later key line into it, so items are created as the headers name them. getSection
 * walks or creates the items along a header's kind and name pairs; sections of other enterprises
 * map to null, so their lines are skipped.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.sysman.siebel.management.emagent.discovery.SiebelEnterprise;
import oracle.sysman.siebel.management.emagent.discovery.SiebelObject;

/**
 * Reads the name server's data file (siebns.dat): "[/path]" lines, each followed by its "Key=Value"
 * lines. "/enterprises/<name>" is an enterprise; each further "<kind>/<name>" pair ("servers",
 * "compgroups", "components") is an item under the one before. A section's lines are its item's
 * attributes, or its parameters when the path ends in "/parameters". Keys are kept in lower case.
 */
public class SiebNSDatParser {
    private static final String ENTERPRISES = "enterprises";
    private static final String PARAMETERS = "parameters";

    public SiebNSDatParser() {
    }

    /**
     * The enterprises of the file, in file order.
     */
    public String[] getEnterpriseNames(String file) throws IOException {
        ArrayList names = new ArrayList();
        // FileReader decodes with the platform's default charset.
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            String line;
            while((line = r.readLine()) != null) {
                String[] path = getPath(line.trim());
                // A header counts only with the enterprises part and a name after it; an
                // enterprise that has many sections is listed once.
                if(path != null && path.length >= 2 && path[0].equals(ENTERPRISES) && !names.contains(path[1]))
                    names.add(path[1]);
            }
        } finally {
            r.close();
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    /**
     * The named enterprise with all the file holds under it.
     */
    public SiebelEnterprise parseFile(String file, String enterprise) throws IOException {
        SiebelEnterprise ent = new SiebelEnterprise(enterprise);
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            Map section = null;
            String line;
            while((line = r.readLine()) != null) {
                line = line.trim();
                String[] path = getPath(line);
                // Requiring eq > 0 also drops lines that start with '=', since they have no key.
                int eq = line.indexOf('=');
                // Lines before the first header or without '=' are ignored; a repeated key
                // replaces the earlier value but keeps its first position.
                if(path != null)
                    section = getSection(ent, path);
                else if(section != null && eq > 0)
                    section.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
            }
        } finally {
            r.close();
        }
        return ent;
    }

    /**
     * The map a section's lines go to, or null for a section outside the enterprise.
     */
    private Map getSection(SiebelEnterprise ent, String[] path) {
        if(path.length < 2 || !path[0].equals(ENTERPRISES) || !path[1].equals(ent.getName()))
            return null;
        SiebelObject item = ent;
        int i = 2;
        // For [/enterprises/sba/servers/app1/parameters] the path has six parts. The loop steps to
        // servers/app1 and stops with i at 4, because only one part is left. That part is
        // parameters, so the server's parameter map is used. For [/enterprises/sba/servers/app1],
        // i ends at 4, equal to the length, which gives the attributes.
        for(; item != null && i + 1 < path.length; i += 2)
            item = item.getChild(path[i], path[i + 1]);
        // An unknown kind makes getChild return null, which ends the loop and drops the section.
        if(item == null)
            return null;
        if(i == path.length)
            return item.getAttributes();
        // A trailing part other than parameters, such as an unpaired kind name, also drops the
        // section.
        return path[i].equals(PARAMETERS) ? item.getParameters() : null;
    }

    /**
     * The parts of a "[/a/b]" line, or null for another line.
     */
    private static String[] getPath(String line) {
        if(!line.startsWith("[") || !line.endsWith("]"))
            return null;
        // StringTokenizer skips empty parts, so [//a//b] gives a and b, the same as [/a/b]; []
        // gives an empty array, which callers reject by its length.
        StringTokenizer tokens = new StringTokenizer(line.substring(1, line.length() - 1), "/");
        String[] path = new String[tokens.countTokens()];
        for(int i = 0; i < path.length; i++)
            path[i] = tokens.nextToken();
        return path;
    }
}
