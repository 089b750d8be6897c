/*
 * UDP relay client: connect() only records the server address, start() binds a local port, and
 * send() routes bytes through the session for that address.
 */
package com.iqiyi.amoeba.sdk.bluetooth2.kcp;

import java.net.InetSocketAddress;

import io.netty.buffer.ByteBuf;

/**
 * UDP relay client: one session to the server given to connect (see KcpBase).
 */
public abstract class KcpClientBase extends KcpBase {
    private InetSocketAddress remote;
    protected int nextId;
    protected int keepAliveSeconds;
    protected int activeCount;
    protected int maxRetries;

    public void configure(int nextId, int keepAliveSeconds, int activeCount, int maxRetries) {
        this.nextId = nextId;
        this.keepAliveSeconds = keepAliveSeconds;
        this.activeCount = activeCount;
        this.maxRetries = maxRetries;
    }

    public void connect(InetSocketAddress remote) {
        this.remote = remote;
    }

    public void start() {
        bind(0);
    }

    /**
     * send takes ownership of buf and releases it on every path. KcpSession.send has already taken
     * retained slices of the readable bytes, so the caller must not release buf again.
     */
    public void send(ByteBuf buf) {
        if (channel == null || remote == null) {
            buf.release();
            return;
        }
        session(remote).send(buf);
        buf.release();
    }
}
