/*
 * Common part of the UDP relay endpoints: bind opens a Netty datagram channel on a one-thread
 * event loop and looks up or creates a KcpSession per sender address for every datagram, then
 * hands the payload to the subclass. A task on the same loop closes sessions idle longer than
 * timeout. The setters take effect only if called before bind, which reads the buffer sizes, mtu
 * and poll interval. Subclasses implement onReceive, onException and onClose, which run on the
 * event-loop thread.
 */
package com.iqiyi.amoeba.sdk.bluetooth2.kcp;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * Shared part of the relay endpoints: a Netty UDP channel, one KcpSession per remote address,
 * sessions idle longer than the timeout are closed on each poll.
 */
abstract class KcpBase {
    protected int mtu = 1400;
    protected int pollInterval = 200;
    protected long timeout = 60000;
    /**
     * Buffer sizes count datagrams of mtu bytes. With the defaults, the socket buffers are 1024 ×
     * 1400 = 1,433,600 bytes.
     */
    protected int sendBuffer = 1024;
    protected int receiveBuffer = 1024;
    protected boolean enabled = true;
    /**
     * Concurrent, because the event loop and callers on other threads create, remove and iterate
     * sessions at the same time.
     */
    protected final Map<InetSocketAddress, KcpSession> sessions = new ConcurrentHashMap<>();
    protected EventLoopGroup group;
    protected Channel channel;

    public abstract void onReceive(ByteBuf buf, KcpSession session);

    public abstract void onException(Throwable throwable, KcpSession session);

    public abstract void onClose(KcpSession session);

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setBufferSizes(int sendBuffer, int receiveBuffer) {
        this.sendBuffer = sendBuffer;
        this.receiveBuffer = receiveBuffer;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void bind(int port) {
        // When disabled, neither channel nor group is created, so channel stays null and close()
        // has only sessions to drop.
        if (!enabled) {
            return;
        }
        // One thread runs both the datagram handler and poll, so a poll never overlaps the
        // handling of a received packet.
        group = new NioEventLoopGroup(1);
        Bootstrap b = new Bootstrap();
        b.group(group).channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_RCVBUF, receiveBuffer * mtu)
                .option(ChannelOption.SO_SNDBUF, sendBuffer * mtu)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        KcpSession session = session(packet.sender());
                        session.lastActive = System.currentTimeMillis();
                        // SimpleChannelInboundHandler releases the packet after channelRead0
                        // returns. The retain gives onReceive its own reference to the content,
                        // which it has to release.
                        onReceive(packet.content().retain(), session);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        // A channel error is not tied to one peer, so every session is told about
                        // it.
                        for (KcpSession s : sessions.values()) {
                            onException(cause, s);
                        }
                    }
                });
        // Binding blocks until done, and a port already in use throws here. Port 0 lets the system
        // choose a free port.
        channel = b.bind(port).syncUninterruptibly().channel();
        // The idle check starts one interval after binding and repeats every pollInterval
        // milliseconds (200 by default).
        group.scheduleAtFixedRate(this::poll, pollInterval, pollInterval, TimeUnit.MILLISECONDS);
    }

    protected KcpSession session(InetSocketAddress remote) {
        // A session is created on the first datagram from or to an address, with the channel and
        // mtu current at that moment.
        return sessions.computeIfAbsent(remote, r -> new KcpSession(channel, r, mtu));
    }

    private void poll() {
        long now = System.currentTimeMillis();
        for (Map.Entry<InetSocketAddress, KcpSession> e : sessions.entrySet()) {
            // With the 60000 ms timeout, a session last active at 0 and polled at 60200 is removed
            // and closed. KcpSession.close() sets lastActive to 0, which makes the next poll drop
            // it.
            if (now - e.getValue().lastActive > timeout) {
                sessions.remove(e.getKey());
                onClose(e.getValue());
            }
        }
    }

    public void close() {
        // Every session gets onClose before the map is cleared. Shutting the group down also stops
        // the poll task.
        for (KcpSession s : sessions.values()) {
            onClose(s);
        }
        sessions.clear();
        if (channel != null) {
            channel.close();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }
}
