package com.iqiyi.amoeba.sdk.bluetooth2.kcp;

/**
 * UDP relay server on a fixed port (see KcpBase). The transmit parameters are kept for the
 * sessions (id seed, keep-alive seconds, active count, retries).
 */
public abstract class KcpServerBase extends KcpBase {
    private final int port;
    protected int nextId;
    protected int keepAliveSeconds;
    protected int activeCount;
    protected int maxRetries;

    public KcpServerBase(int port, int backlog) {
        this.port = port;
    }

    public void setTransmitParams(int nextId, int keepAliveSeconds, int activeCount, int maxRetries) {
        this.nextId = nextId;
        this.keepAliveSeconds = keepAliveSeconds;
        this.activeCount = activeCount;
        this.maxRetries = maxRetries;
    }

    public void start() {
        bind(port);
    }
}
