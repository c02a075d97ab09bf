/*
 * Root of the item tree, with no parent. It holds servers and compgroups children, which getChild
 * creates on first request. Every other kind is refused, so getChild gives null for it.
 */
package oracle.sysman.siebel.management.emagent.discovery;

import java.util.Map;

/**
 * An enterprise: its servers and the component groups defined for it.
 */
public class SiebelEnterprise extends SiebelObject {
    public SiebelEnterprise(String name) {
        super(name, null);
    }

    public Map getServers() { return getChildren("servers"); }
    public Map getCompGroups() { return getChildren("compgroups"); }

    protected SiebelObject newChild(String kind, String name) {
        if(kind.equals("servers"))
            return new SiebelServer(name, this);
        if(kind.equals("compgroups"))
            return new SiebelCompGroup(name, this);
        return null;
    }
}
