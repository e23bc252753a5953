// Stand-in for the holo side's ShivaException in the Shiva client library, which can't be had.
package io.zennenex.shiva2.shiva.exception;

public class ShivaException extends Exception {

    public ShivaException(String message) {
        super(message);
    }
}
