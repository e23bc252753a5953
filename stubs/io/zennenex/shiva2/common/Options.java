// Stand-in for the Shiva client library's Options, which can't be had: only the fields this
// project writes, set by name through reflection too.
package io.zennenex.shiva2.common;

public class Options {
    public String identifier;
    public String masterGroup;
    public String username;
    public String password;
    public int maxErrorRetry;
    public int writeRpcTimeoutMs;
    public int scanRpcTimeoutMs;
    public int bulkTransactionWaitLockTimeS;
    public int bulkTransactionRetryGetLockIntervalS;
    public int threadPoolSize;
    public int optimisticMetaCacheLeaseMs;
    public int readerOnHeapCacheSizeMB;
    public int slowPeerFactor;
    public boolean ignoreThrottleWhenRpcRetry;
    public boolean useExternalAddress;
    public boolean needWaitNegotiation = true;
}
