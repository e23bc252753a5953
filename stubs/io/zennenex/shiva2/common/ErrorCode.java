// Stand-in for the Shiva client library's ErrorCode, which can't be had.
package io.zennenex.shiva2.common;

public enum ErrorCode {
    ILLEGAL_ARGUMENT, NOT_EXIST
}
