/*
 * Checks Options parsing through its getters and error text. Options are picked by their first
 * letter, with -ss and -srv kept apart, and each value is taken from the next argument. Passing
 * true as the second argument changes the required options: without it the enterprise is demanded,
 * with it the gateway, user and home.
 */
package oracle.sysman.siebel.management.emagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    /** Options by first letter, "-ss" apart from "-s", and the bare command, before or after them. */
    @Test
    public void parsesOptions() {
        // /USER is accepted like a dash option, and -i sets the install folder, whose bin folder
        // becomes SIEBEL_BINDIR.
        Options o = new Options(new String[] {"-gateway", "gw:2321", "/USER", "sadmin", "-p", "pw", "-e", "sba",
            "-ss", "yes", "-srv", "app1", "-i", "/opt/gw", "-o", "/oh", "list"});
        assertFalse(o.getError(), o.isError());
        assertEquals("gw:2321", o.getGateway());
        assertEquals("sadmin", o.getUser());
        assertEquals("yes", o.getSearchServer());
        assertEquals("app1", o.getServer());
        assertEquals("/oh", o.getOracleHome());
        assertEquals("list", o.getCommand());
        assertEquals("/opt/gw/bin", o.getProperties().getProperty("SIEBEL_BINDIR"));
        // searchServer defaults to no when -ss is absent, and the command may also come before the
        // options.
        assertEquals("no", new Options(new String[0], true).getSearchServer());
        assertEquals("gw", new Options(new String[] {"list", "-g", "gw"}, true).getGateway());
    }

    /** The last failing required-option check is the one reported. */
    @Test
    public void reportsMissingOptions() {
        assertError("Siebel Enterprise not specified!", new Options(new String[0]));
        assertError("Gateway server not specified!", new Options(new String[0], true));
        assertError("User not specified!", new Options(new String[] {"-g", "gw", "-p", "pw"}, true));
        assertError("OracleHome not specified", new Options(new String[] {"-w", "web"}, true));
        // An unknown option is reported by the text after its dash.
        assertError("Unknown option \"q\"!", new Options(new String[] {"-a", "app", "-q"}));
        assertFalse(new Options(new String[] {"-a", "app"}).isError());
    }

    private static void assertError(String message, Options o) {
        assertTrue(o.isError());
        assertEquals(message, o.getError());
    }
}
