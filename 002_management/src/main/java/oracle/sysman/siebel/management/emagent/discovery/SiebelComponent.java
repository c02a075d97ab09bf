/*
 * A leaf of the item tree: it keeps the inherited newChild, which returns null, so it never holds
 * children; it reads two attributes by name.
 */
package oracle.sysman.siebel.management.emagent.discovery;

/**
 * A component of a component group.
 */
public class SiebelComponent extends SiebelObject {
    public SiebelComponent(String name, SiebelCompGroup group) {
        super(name, group);
    }

    /** The "runmode" attribute, or null. */
    public String getRunMode() { return getAttribute("runmode"); }
    /** The "type" attribute, or null. */
    public String getType() { return getAttribute("type"); }
}
