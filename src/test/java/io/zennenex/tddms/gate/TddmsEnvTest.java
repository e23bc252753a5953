/*
 * Drives the static TddmsEnv facade in a fixed order: the default Shiva client must come up from
 * the first call alone, then the output of main is captured from System.out and checked for the
 * resolved multiple-mode flags and name services.
 */
package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.shiva2.client.ShivaClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Reads src/test/resources/hive-site.xml; the first test runs before anything calls init. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TddmsEnvTest {

    @Test
    @Order(1)
    void defaultClientBeforeInitLoadsHiveSite() throws Exception {
        // The no-argument client must be ns1's instance, so hive-site.xml is expected to name ns1
        // as default.
        ShivaClient client = TddmsEnv.getShiva2Client();
        client.checkStarted();
        assertSame(client, TddmsEnv.getShiva2Client("ns1"));
    }

    @Test
    @Order(2)
    void mainPrintsResolvedSettings() {
        // System.out is swapped for a buffer and restored in finally, so a failing main still
        // leaves later output going to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            TddmsEnv.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Is multi mode enable? true"), text);
        assertTrue(text.contains("Is multi mode check strict? true"), text);
        // Both orders of the two name services are accepted, and (?s) lets .* match across line
        // breaks.
        assertTrue(text.matches("(?s).*Name Services: \\[(ns1, ns2|ns2, ns1)\\].*"), text);
    }
}
