/*
 * Tests ShivaClientManager against the stub ShivaClient, which counts a client as started when
 * built from Options with a master group and until it is closed. The first test covers
 * createClients: a build failure is dropped when the flag is true and thrown as ShivaException
 * when it is false, clients are cached across calls, and two keys whose Options share an
 * identifier are rejected. The second test covers getClients, the NOT_EXIST error for an unknown
 * key, and clear closing and forgetting the cached clients.
 */
package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.shiva2.client.ShivaClient;
import io.zennenex.shiva2.common.Options;
import io.zennenex.shiva2.exception.ShivaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShivaClientManagerTest {

    /**
     * Sets only identifier and master group; a null master group makes the stub's buildShivaClient
     * throw ShivaException with ILLEGAL_ARGUMENT, which is how the "bad" entry below fails.
     */
    private static Options options(String identifier, String masterGroup) {
        Options options = new Options();
        options.identifier = identifier;
        options.masterGroup = masterGroup;
        return options;
    }

    @Test
    void createClientsReusesCacheAndHandlesFailures() throws Exception {
        ShivaClientManager manager = new ShivaClientManager();
        Map<String, Options> withBad = new HashMap<>();
        withBad.put("a", options("a", "mg"));
        withBad.put("bad", options("bad", null));
        // With the flag true the failing "bad" entry is left out instead of aborting the call, so
        // only "a" comes back.
        Map<String, ShivaClient> created = manager.createClients(withBad, true);
        assertEquals(Collections.singleton("a"), created.keySet());
        // A new Options map for the same key "a" gets back the very instance built above, so
        // clients are cached across calls even with the flag false.
        assertSame(created.get("a"),
                manager.createClients(Collections.singletonMap("a", options("a", "mg")), false).get("a"));
        // The same map with the flag false now fails, although "a" is already cached, because
        // "bad" still cannot be built.
        assertThrows(ShivaException.class, () -> manager.createClients(withBad, false));

        Map<String, Options> duplicate = new HashMap<>();
        duplicate.put("x", options("a", "mg"));
        duplicate.put("y", options("a", "mg"));
        // Keys "x" and "y" carry the same identifier "a" and are expected to throw, even though
        // "a" is already cached.
        assertThrows(ShivaException.class, () -> manager.createClients(duplicate, false));
    }

    @Test
    void getClientsAndClear() throws Exception {
        ShivaClientManager manager = new ShivaClientManager();
        ShivaClient client = manager.createClients(Collections.singletonMap("a", options("a", "mg")), false).get("a");
        // With the flag true the unknown key "b" is skipped and only the existing "a" is returned.
        assertEquals(Collections.singletonMap("a", client), manager.getClients(new HashSet<>(Arrays.asList("a", "b")), true));
        ShivaException missing = assertThrows(ShivaException.class,
                () -> manager.getClients(Collections.singleton("b"), false));
        // The stub ShivaException puts the ErrorCode name and ": " in front of the message, so the
        // error code can be checked by prefix.
        assertTrue(missing.getMessage().startsWith("NOT_EXIST"));

        // After clear the old handle must report closed and the cache must hold nothing for "a".
        manager.clear();
        assertThrows(ShivaException.class, client::checkStarted);
        assertTrue(manager.getClients(Collections.singleton("a"), true).isEmpty());
    }
}
