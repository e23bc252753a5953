// Stand-in for the Shiva client library's ShivaClient, which can't be had. It connects to no
// cluster: a client is started when built from Options with a master group, until it is closed.
package io.zennenex.shiva2.client;

import io.zennenex.shiva2.common.ErrorCode;
import io.zennenex.shiva2.common.Options;
import io.zennenex.shiva2.exception.ShivaException;

public class ShivaClient {

    private final Options options;
    private volatile boolean closed = false;

    private ShivaClient(Options options) {
        this.options = options;
    }

    public static ShivaClient buildShivaClient(Options options) throws ShivaException {
        if (options == null || options.masterGroup == null || options.masterGroup.isEmpty()) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "master group is not set");
        }
        return new ShivaClient(options);
    }

    public void checkStarted() throws ShivaException {
        if (closed) {
            throw new ShivaException(ErrorCode.ILLEGAL_ARGUMENT, "client of " + options.identifier + " is closed");
        }
    }

    public void close() {
        closed = true;
    }
}
