// Stand-in for the Shiva client library's ShivaException, which can't be had.
package io.zennenex.shiva2.exception;

import io.zennenex.shiva2.common.ErrorCode;

public class ShivaException extends Exception {

    public ShivaException(ErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
