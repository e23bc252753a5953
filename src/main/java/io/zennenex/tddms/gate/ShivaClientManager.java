/*
 * Caches one ShivaClient per identifier in clientMap and hands out subsets of that cache:
 * createClients builds clients not yet cached, getClients returns ones already cached, and clear
 * closes and drops them all. Every public method is synchronized, and the private Unlocked helpers
 * touch clientMap without locking, so they may only be called from those methods.
 */
package io.zennenex.tddms.gate;

import com.google.common.base.Preconditions;

import io.zennenex.shiva2.client.ShivaClient;
import io.zennenex.shiva2.common.ErrorCode;
import io.zennenex.shiva2.common.Options;
import io.zennenex.shiva2.exception.ShivaException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShivaClientManager {

    private static final Logger LOG = LoggerFactory.getLogger(ShivaClientManager.class);

    /**
     * Holds at most one client per identifier, and is only read or written while the manager's
     * monitor is held.
     */
    private final Map<String, ShivaClient> clientMap = new HashMap<>();

    public synchronized Map<String, ShivaClient> createClients(Map<String, Options> optionsMap,
                                                               boolean skipIfCreateFailed) throws ShivaException {
        if (optionsMap == null) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "optionsMap is null");
        }

        Map<String, ShivaClient> map = new HashMap<>();
        // The keys of optionsMap are not used; the result is keyed by each options.identifier.
        // Clients built before a later failure or duplicate stay cached in clientMap.
        for (Options options : optionsMap.values()) {
            if (options.identifier == null) {
                throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "identifier is null");
            }
            ShivaClient client;
            try {
                client = getOrCreateClientUnlocked(options);
            } catch (Exception e) {
                // With skipIfCreateFailed the failure is logged and that identifier is simply
                // absent from the returned map; otherwise the exception propagates.
                if (skipIfCreateFailed) {
                    LOG.warn("skip shiva client identifier : " + options.identifier, e);
                    continue;
                }
                throw e;
            }
            // Two options sharing an identifier resolve to the same cached client, so the second
            // put returns non-null and the whole call fails.
            if (map.put(options.identifier, client) != null) {
                throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "found duplicate identifier : " + options.identifier);
            }
        }
        return map;
    }

    public synchronized Map<String, ShivaClient> getClients(Set<String> identifiers,
                                                            boolean skipIfNotExist) throws ShivaException {
        if (identifiers == null) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "identifiers is null");
        }

        Map<String, ShivaClient> map = new HashMap<>();
        for (String identifier : identifiers) {
            ShivaClient client = getClientUnlocked(identifier);
            if (client != null) {
                map.put(identifier, client);
            } else {
                if (!skipIfNotExist) {
                    throw new ShivaException(ErrorCode.NOT_EXIST, "client not exist");
                }
            }
        }
        return map;
    }

    public synchronized void clear() {
        for (ShivaClient client : clientMap.values()) {
            // Clients already handed out to callers are closed here too.
            client.close();
        }
        clientMap.clear();
    }

    private ShivaClient getOrCreateClientUnlocked(Options options) throws ShivaException {
        if (options == null) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "options is null");
        }
        if (options.identifier == null) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "identifier is null");
        }
        // A cached client is reused as is, even if the rest of these options differ from the ones
        // it was built with.
        ShivaClient client = clientMap.get(options.identifier);
        if (client == null) {
            client = ShivaClient.buildShivaClient(options);
            Preconditions.checkState(clientMap.put(options.identifier, client) == null);
        }
        return client;
    }

    private ShivaClient getClientUnlocked(String identifier) throws ShivaException {
        return clientMap.get(identifier);
    }
}
