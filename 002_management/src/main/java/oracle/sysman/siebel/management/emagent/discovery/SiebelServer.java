/*
 * A server item under an enterprise whose only child kind is compgroups. A group assigned to a
 * server is therefore a separate item from the enterprise's group of the same name.
 */
package oracle.sysman.siebel.management.emagent.discovery;

import java.util.Map;

/**
 * A server of an enterprise (its parent) and the component groups assigned to it.
 */
public class SiebelServer extends SiebelObject {
    public SiebelServer(String name, SiebelEnterprise enterprise) {
        super(name, enterprise);
    }

    /** The "installdir" attribute, or null. */
    public String getInstalldir() { return getAttribute("installdir"); }
    public Map getCompGroups() { return getChildren("compgroups"); }

    protected SiebelObject newChild(String kind, String name) {
        return kind.equals("compgroups") ? new SiebelCompGroup(name, this) : null;
    }
}
