// Stand-in for the holo side's ShivaClient in the Shiva client library, which can't be had. It
// starts on a started Shiva client and hands out HoloClients until it is closed.
package io.zennenex.shiva2.shiva.client;

import io.zennenex.shiva2.shiva.exception.ShivaException;
import io.zennenex.shiva2.shiva.holo.HoloClient;

public class ShivaClient {

    private volatile io.zennenex.shiva2.client.ShivaClient shiva2Client;
    private volatile boolean closed = false;

    public void start(io.zennenex.shiva2.client.ShivaClient client) throws ShivaException {
        try {
            client.checkStarted();
        } catch (io.zennenex.shiva2.exception.ShivaException e) {
            throw new ShivaException("shiva2 client is not started: " + e.getMessage());
        }
        this.shiva2Client = client;
    }

    public void checkStarted() throws ShivaException {
        if (shiva2Client == null || closed) {
            throw new ShivaException("holo shiva client is not started or closed");
        }
    }

    public io.zennenex.shiva2.client.ShivaClient getShiva2Client() {
        return shiva2Client;
    }

    public HoloClient newHoloClient() throws ShivaException {
        checkStarted();
        return new HoloClient();
    }

    public void close() {
        closed = true;
    }
}
