package com.iqiyi.amoeba.sdk.bluetooth2.kcp;

import java.net.InetSocketAddress;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.socket.DatagramPacket;

/**
 * One UDP peer of the relay: outgoing bytes are cut into datagrams of at most mtu bytes.
 */
public class KcpSession {
    private final Channel channel;
    private final InetSocketAddress remote;
    private final int mtu;
    volatile long lastActive = System.currentTimeMillis();

    KcpSession(Channel channel, InetSocketAddress remote, int mtu) {
        this.channel = channel;
        this.remote = remote;
        this.mtu = mtu;
    }

    public InetSocketAddress getRemoteAddress() {
        return remote;
    }

    /**
     * Sends the readable bytes of buf; buf itself stays owned by the caller.
     */
    public void send(ByteBuf buf) {
        while (buf.isReadable()) {
            int len = Math.min(mtu, buf.readableBytes());
            channel.writeAndFlush(new DatagramPacket(buf.readRetainedSlice(len), remote));
        }
        lastActive = System.currentTimeMillis();
    }

    public void close() {
        lastActive = 0;
    }
}
