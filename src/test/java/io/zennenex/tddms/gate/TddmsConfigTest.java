/*
 * Tests TddmsConfig key lookup and the path by which extra client settings reach Options fields.
 * Every configuration is built from Confs.of plus the fixed extra list. Lookups cover a
 * name-service-suffixed key beating the bare key, an alternative key name, an unparsable value
 * falling back to the HiveConf default, and the loadTddmsConfig flag that decides whether the bare
 * key is read. The extra settings are checked through TddmsNameServiceImpl.getShiva2Options.
 */
package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.zennenex.shiva2.common.Options;
import io.zennenex.tddms.gate.TddmsConfig.TddmsConfigKeyItem;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.jupiter.api.Test;

class TddmsConfigTest {

    /**
     * Extra settings use keys of the form EXTRA + ".<Options field>.<name service>", and the list
     * of fields with their types sits under EXTRA + ".list".
     */
    private static final String EXTRA = "quark.tddms.client.config.extra";
    /** The list is kept from the first configuration loaded in this JVM, so every test sets the same one. */
    private static final String EXTRA_LIST = "threadPoolSize:int,username:text,slowPeerFactor:string,"
            + "noSuchField:int,needWaitNegotiation:boolean";

    private static Configuration conf(String... keyValues) {
        Configuration conf = Confs.of(keyValues);
        conf.set(EXTRA + ".list", EXTRA_LIST);
        return conf;
    }

    @Test
    void keyLookupRules() {
        Configuration conf = conf("ngmr.shiva2.threadpool.size", "8", "ngmr.shiva2.threadpool.size.ns1", "4",
                "search.shiva.write.rpc.timeoutms.ns1", "500", "ngmr.shiva2.read.rpc.timeout.ms.ns1", "abc");
        TddmsConfig ns1 = TddmsConfig.loadTddmsConfig("ns1", conf, true);
        // The ".ns1" key wins over the bare key, giving 4, not 8.
        assertEquals(4, ns1.getInt(TddmsConfigKeyItem.THREADPOOL_SIZE));
        // Only search.shiva.write.rpc.timeoutms.ns1 is set, yet WRITE_RPC_TIMEOUT_MS reads 500, so
        // that key is accepted as another name for the write timeout.
        assertEquals(500, ns1.getInt(TddmsConfigKeyItem.WRITE_RPC_TIMEOUT_MS));
        // "abc" is not an int, so the HiveConf default (30000 in the stub HiveConf) is expected
        // instead of an exception.
        assertEquals(HiveConf.ConfVars.NGMR_SHIVA2_READ_RPC_TIMEOUT_MS.defaultIntVal,
                ns1.getInt(TddmsConfigKeyItem.READ_RPC_TIMEOUT_MS));
        // ns2 has no suffixed key, so with the flag true it falls back to the bare 8; with false
        // the bare key is ignored and the default 16 comes back.
        assertEquals(8, TddmsConfig.loadTddmsConfig("ns2", conf, true).getInt(TddmsConfigKeyItem.THREADPOOL_SIZE));
        assertEquals(HiveConf.ConfVars.NGMR_SHIVA2_THREADPOOL_SIZE.defaultIntVal,
                TddmsConfig.loadTddmsConfig("ns2", conf, false).getInt(TddmsConfigKeyItem.THREADPOOL_SIZE));
        // A key absent in every form returns the passed default 1.5.
        assertEquals(1.5, TddmsConfig.getConfValueDouble(1.5, "ns1", conf, "no.such.key"));
    }

    @Test
    void extraConfigReachesOptionsFields() {
        // ns1 is the default name service with master group mg1; noSuchField names no Options
        // field, and building the Options must still succeed.
        Options options = new TddmsNameServiceImpl(conf("quark.tddms.default.nameservice", "ns1",
                "ngmr.shiva2.mastergroup.ns1", "mg1",
                EXTRA + ".threadPoolSize.ns1", "7", EXTRA + ".username.ns1", "alice",
                EXTRA + ".slowPeerFactor.ns1", "9", EXTRA + ".noSuchField.ns1", "1",
                EXTRA + ".needWaitNegotiation.ns1", "true")).getShiva2Options("ns1");
        // threadPoolSize declared int takes 7, and username declared text sets the String field.
        assertEquals(7, options.threadPoolSize);
        assertEquals("alice", options.username);
        // slowPeerFactor is listed as string but is an int field, so the 9 is not applied and the
        // HiveConf default stays.
        assertEquals(HiveConf.ConfVars.NGMR_SHIVA_SLOW_PEER_FACTOR.defaultIntVal, options.slowPeerFactor);
        assertFalse(options.needWaitNegotiation);
    }
}
