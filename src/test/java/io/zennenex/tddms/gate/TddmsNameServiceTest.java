/*
 * Tests TddmsNameServiceImpl's choice of default name service, its list of name services and their
 * master groups, each on a Confs configuration that loads no default resources. It also checks
 * that the static TddmsNameService facade throws before anything has initialised it.
 */
package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class TddmsNameServiceTest {

    @Test
    void facadeBeforeInitThrows() {
        // This assumes nothing in the same JVM has initialised the facade before this test.
        assertThrows(RuntimeException.class, TddmsNameService::getDefaultNameService);
    }

    @Test
    void defaultFromQuarkKeyElseNgmrKeyElseTddms1() {
        // The quark key wins over the ngmr key when both are set.
        assertEquals("q", new TddmsNameServiceImpl(Confs.of("quark.tddms.default.nameservice", "q",
                "ngmr.shiva2.default.nameservice", "n", "ngmr.shiva2.mastergroup", "mg")).getDefaultNameService());
        assertEquals("n", new TddmsNameServiceImpl(Confs.of("ngmr.shiva2.default.nameservice", "n",
                "ngmr.shiva2.mastergroup", "mg")).getDefaultNameService());
        // With neither default key set but a bare master group, "tddms1" is the default.
        assertEquals("tddms1", new TddmsNameServiceImpl(Confs.of("ngmr.shiva2.mastergroup", "mg")).getDefaultNameService());
    }

    @Test
    void listedNamesWithoutMasterGroupGetNoOptions() {
        // ns3 is listed but has no master group.
        TddmsNameServiceImpl impl = new TddmsNameServiceImpl(Confs.of("quark.tddms.nameservices", "ns1,ns2,ns3",
                "quark.tddms.default.nameservice", "ns1",
                "ngmr.shiva2.mastergroup.ns1", "mg1", "ngmr.shiva2.mastergroup.ns2", "mg2"));
        assertEquals(new HashSet<>(Arrays.asList("ns1", "ns2", "ns3")), new HashSet<>(impl.getNameServiceList()));
        // Only name services with a master group are counted, 2, while getNameServiceList keeps
        // all three.
        assertEquals(2, impl.getNameServicesNum());
        // The no-argument master group is the one of the default, ns1.
        assertEquals("mg1", impl.getShiva2MasterGroup());
        assertEquals("mg2", impl.getShiva2Options("ns2").masterGroup);
        // A listed name without Options and a name that is not listed both give
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> impl.getShiva2Options("ns3"));
        assertThrows(IllegalArgumentException.class, () -> impl.getShiva2MasterGroup("unknown"));
    }

    @Test
    void missingDefaultThrows() {
        TddmsNameServiceImpl impl = new TddmsNameServiceImpl(Confs.of("quark.tddms.nameservices", "ns2",
                "ngmr.shiva2.mastergroup.ns2", "mg2"));
        // Unlike the "tddms1" case, with only ns2 listed and no default key, every default lookup
        // throws IllegalArgumentException.
        assertFalse(impl.hasSetDefaultNameService());
        assertThrows(IllegalArgumentException.class, impl::getDefaultNameService);
        assertThrows(IllegalArgumentException.class, impl::getShiva2Options);
    }
}
