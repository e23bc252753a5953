/*
 * Tests TddmsEnvImpl on a configuration with default ns1 and listed ns2, each with its own master
 * group. It checks that two name services need multiple mode, that Shiva clients are cached per
 * name service and rebuilt once closed, and that a failed build comes out as RuntimeException. It
 * also checks that the holo client is started on the live default Shiva client and replaced once
 * that client is closed.
 */
package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.shiva2.client.ShivaClient;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

class TddmsEnvImplTest {

    /**
     * Both name services have master groups, so only the multiple-mode flag differs between the
     * two configurations.
     */
    private static Configuration twoNameServices(boolean multimode) {
        return Confs.of("quark.tddms.default.nameservice", "ns1", "quark.tddms.nameservices", "ns2",
                "ngmr.shiva2.mastergroup.ns1", "mg1", "ngmr.shiva2.mastergroup.ns2", "mg2",
                "quark.multiple.tddms.mode.enable", String.valueOf(multimode));
    }

    @Test
    void multipleModeGuardsSeveralNameServices() {
        // Two name services with multiple mode off must make the constructor throw.
        assertThrows(RuntimeException.class, () -> new TddmsEnvImpl(twoNameServices(false)));
        assertTrue(new TddmsEnvImpl(twoNameServices(true)).isMultipleClients());
    }

    @Test
    void shivaClientIsCachedRebuiltAfterCloseAndFailsAsRuntimeException() throws Exception {
        TddmsEnvImpl env = new TddmsEnvImpl(twoNameServices(true));
        ShivaClient first = env.getShiva2Client("ns2");
        assertSame(first, env.getShiva2Client("ns2"));
        // Closing the cached client makes the next call build a new one instead of handing back
        // the closed instance.
        first.close();
        ShivaClient second = env.getShiva2Client("ns2");
        assertNotSame(first, second);
        second.checkStarted();

        second.close();
        // The test relies on this Options object being the one the rebuild reads; with no master
        // group the stub build throws ShivaException, which is expected here as RuntimeException.
        env.getTddmsNameService().getShiva2Options("ns2").masterGroup = null;
        assertThrows(RuntimeException.class, () -> env.getShiva2Client("ns2"));
    }

    @Test
    void holoClientStartsOnLiveShivaClient() throws Exception {
        TddmsEnvImpl env = new TddmsEnvImpl(twoNameServices(true));
        io.zennenex.shiva2.shiva.client.ShivaClient holo = env.getHoloShiva2Client();
        // The holo client must sit on the same Shiva client that getShiva2Client() returns without
        // a name.
        assertSame(env.getShiva2Client(), holo.getShiva2Client());
        assertNotNull(env.getHolo2Client());
        // The no-argument holo client is ns1's, because ns1 is the default.
        assertSame(holo, env.getHoloShiva2Client("ns1"));

        // Closing ns1's Shiva client must cause a new holo client built on a started Shiva client.
        env.getShiva2Client("ns1").close();
        io.zennenex.shiva2.shiva.client.ShivaClient rebuilt = env.getHoloShiva2Client("ns1");
        assertNotSame(holo, rebuilt);
        rebuilt.getShiva2Client().checkStarted();
    }
}
