/*
 * A component group item whose only child kind is components; newChild refuses every other kind,
 * so getChild gives null for it and adds nothing.
 */
package oracle.sysman.siebel.management.emagent.discovery;

import java.util.Map;

/**
 * A component group of an enterprise or of a server, and its components.
 */
public class SiebelCompGroup extends SiebelObject {
    public SiebelCompGroup(String name, SiebelObject parent) {
        super(name, parent);
    }

    public Map getComponents() { return getChildren("components"); }

    protected SiebelObject newChild(String kind, String name) {
        return kind.equals("components") ? new SiebelComponent(name, this) : null;
    }
}
