package io.zennenex.tddms.gate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Reads src/test/resources/hive-site.xml, where only ns2 is remote; nothing calls init first. */
class TddmsEnvRemoteTest {

    @Test
    void isTddmsRemoteBeforeInitReadsEachNameService() {
        assertTrue(TddmsEnv.isTddmsRemote("ns2"));
        assertFalse(TddmsEnv.isTddmsRemote("ns1"));
    }
}
