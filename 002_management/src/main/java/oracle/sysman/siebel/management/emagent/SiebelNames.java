package oracle.sysman.siebel.management.emagent;

/**
 * Marks the classes that work with gateway names; it holds no member.
 */
public interface SiebelNames {
}
