/*
 * Builds the text by string concatenation and escapes names and values, but not the type. Each
 * piece is encoded as UTF-8 once, and the same bytes go to every stream in turn. Callers must pair
 * each start call with its end call and nest them correctly, because nothing checks the nesting.
 * The writer never flushes or closes the streams.
 */
package oracle.sysman.siebel.management.ocmconfigcollector.discovery;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Writes gateway, enterprise, server, component group and component targets in the targets.xml
 * form: "<Target TYPE= NAME=>" elements of "<Property NAME= VALUE=/>" elements, within "<Targets>"
 * by writeHeader and writeFooter. Everything goes to each stream given. The host and home handed to
 * the start methods are not written there: the properties carry them.
 */
public class OCMSiebelXMLWriter {
    private OutputStream[] outs;

    /**
     * Keeps the array as given; with no stream at all, everything written is dropped.
     */
    public OCMSiebelXMLWriter(OutputStream... outs) {
        this.outs = outs;
    }

    public void writeHeader() throws IOException {
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Targets>\n");
    }

    public void writeFooter() throws IOException { write("</Targets>\n"); }

    public void startGateway(String name) throws IOException { startTarget("siebel_gateway", name); }
    public void endGateway() throws IOException { endTarget(); }

    public void startEnterprise(String name, String host, String home) throws IOException {
        startTarget("siebel_enterprise", name);
    }
    public void endEnterprise() throws IOException { endTarget(); }

    public void startServer(String name) throws IOException { startTarget("siebel_server", name); }
    public void startServer(String name, String host) throws IOException { startServer(name); }
    public void endServer() throws IOException { endTarget(); }

    public void startCompGroup(String name, String host) throws IOException {
        startTarget("siebel_compgroup", name);
    }
    public void endCompGroup() throws IOException { endTarget(); }

    public void startComponent(String name, String host) throws IOException {
        startTarget("siebel_component", name);
    }
    public void endComponent() throws IOException { endTarget(); }

    /**
     * Writes the properties in name order.
     */
    public void writeProps(Properties props) throws IOException {
        // The TreeMap sorts by key, so keys b, a, c are written as a, b, c; a key or value that is
        // not a String fails the cast in writeOCMParams.
        writeOCMParams(new TreeMap(props));
    }

    public void writeOCMParams(Map params) throws IOException {
        // Follows the map's own iteration order, so an attribute map from SiebelObject is written
        // in the order read.
        Iterator i = params.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry e = (Map.Entry)i.next();
            writeParam((String)e.getKey(), (String)e.getValue());
        }
    }

    /**
     * Writes nothing for a null value.
     */
    public void writeParam(String name, String value) throws IOException {
        // A missing attribute therefore leaves no element at all, rather than an empty VALUE.
        if(value != null)
            write("    <Property NAME=\"" + escape(name) + "\" VALUE=\"" + escape(value) + "\"/>\n");
    }

    private void startTarget(String type, String name) throws IOException {
        write("  <Target TYPE=\"" + type + "\" NAME=\"" + escape(name) + "\">\n");
    }

    private void endTarget() throws IOException { write("  </Target>\n"); }

    private static String escape(String s) {
        // The ampersand must be replaced first; otherwise the entities added afterwards would be
        // escaped again, turning < into &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void write(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        // When one stream throws, the streams after it do not get this piece.
        for(int i = 0; i < outs.length; i++)
            outs[i].write(bytes);
    }
}
