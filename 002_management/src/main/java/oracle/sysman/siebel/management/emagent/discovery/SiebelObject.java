/*
 * Base of the item tree built from the name server's data. Each item has a name, a parent,
 * attribute and parameter maps, and one child map per kind. Subclasses decide which child kinds
 * exist by overriding newChild. getChild creates a child on first request and reuses it after
 * that, so one name under one kind always maps to one item. Parsers fill the attribute and
 * parameter maps directly through their getters.
 */
package oracle.sysman.siebel.management.emagent.discovery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of the name server's data: its attributes and parameters (names in lower case) and its
 * children of each kind by name, all in the order read.
 */
public abstract class SiebelObject {
    /** Names of the states 0 to 3; an item is enabled only in state 1. */
    private static final String[] STATE_NAMES = {"unknown", "enabled", "disabled", "running"};

    private String name;
    private SiebelObject parent;
    private Map attributes = new LinkedHashMap();
    private Map parameters = new LinkedHashMap();
    /**
     * Maps each kind to its children's map; getChildren creates a kind's map on its first call,
     * even for a kind that newChild refuses.
     */
    private Map children = new HashMap();

    protected SiebelObject(String name, SiebelObject parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() { return name; }
    public Object getParent() { return parent; }
    public Map getAttributes() { return attributes; }
    public Map getParameters() { return parameters; }
    public String getAttribute(String name) { return (String)attributes.get(name); }
    public String getParam(String name) { return (String)parameters.get(name); }

    /**
     * The "state" attribute; 0 when it is absent or not a number.
     */
    public int getState() {
        try {
            // For example " 3 " trims to 3, which reads as running; a missing attribute throws a
            // NullPointerException inside the try and gives 0.
            return Integer.parseInt(getAttribute("state").trim());
        } catch(Exception e) {
            return 0;
        }
    }

    public boolean isEnabled() { return getState() == 1; }

    public String getStateString() {
        int state = getState();
        // Values outside 0 to 3, such as -1 or 7, are shown as the number itself.
        return (state >= 0 && state < STATE_NAMES.length) ? STATE_NAMES[state] : Integer.toString(state);
    }

    /**
     * The children of one kind ("servers", "compgroups", "components") by name.
     */
    protected Map getChildren(String kind) {
        Map map = (Map)children.get(kind);
        if(map == null) {
            map = new LinkedHashMap();
            children.put(kind, map);
        }
        return map;
    }

    /**
     * The named child of one kind, added when absent; null for a kind this item does not hold.
     */
    public SiebelObject getChild(String kind, String name) {
        Map map = getChildren(kind);
        SiebelObject child = (SiebelObject)map.get(name);
        if(child == null) {
            // Only a child that newChild actually creates is stored, so asking for a refused kind
            // leaves its map empty.
            child = newChild(kind, name);
            if(child != null)
                map.put(name, child);
        }
        return child;
    }

    /**
     * A new child of the kind, or null when this item holds no such kind.
     */
    protected SiebelObject newChild(String kind, String name) { return null; }
}
