/*
 * Runs a local TCP server that proxies HTTP requests over KCP. Each accepted connection gets its
 * own handler. The handler copies incoming bytes until the blank line that ends the headers,
 * taking the host from the Host header. It then opens a KCP client to that host on port 8991,
 * sends the buffered header bytes, and forwards every later byte. Data coming back on the KCP
 * session is written to the TCP connection by the client, and closing either side closes the
 * other.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public class AmoebaKcpProxy {
    private int localPort;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public AmoebaKcpProxy(int localPort) {
        this.localPort = localPort;
    }

    public void start() {
        AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "start");
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        boolean bound = false;
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ch.pipeline().addLast(new ChannelHandler[]{new HttpProxyHandler()});
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);
            // Blocks until the port is bound. On success both event loop groups keep running; an
            // interrupt or bind failure leaves bound false, so the finally block shuts them down.
            b.bind(localPort).sync();
            bound = true;
        } catch (InterruptedException ignore) {
        } finally {
            if (!bound) {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            }
        }
    }

    /**
     * Holds per-connection parsing state. initChannel creates a new instance for every accepted
     * socket, so these fields are never shared between connections.
     */
    class HttpProxyHandler extends ChannelInboundHandlerAdapter {
        /**
         * Stores every header byte exactly as read, CRLFs included, so the request reaches the
         * remote side unchanged.
         */
        ByteBuf headerBuf = Unpooled.buffer();
        StringBuilder lineBuffer = new StringBuilder();
        boolean headerComplete;
        String host;
        int port;
        Channel channel;
        AmoebaKcpClient kcpClient;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelActive: " + ctx);
            channel = ctx.channel();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelRead: " + ctx);
            ByteBuf buf = (ByteBuf) msg;
            try {
                // Headers may span several reads. Until the blank line arrives, bytes are only
                // buffered and nothing is sent.
                if (!headerComplete) {
                    parseHeaders(buf);
                    if (!headerComplete) {
                        return;
                    }
                    // Runs only once per connection, on the read that completes the headers. Any
                    // parsed port is checked for zero but not used; the connection targets port
                    // 8991.
                    kcpClient = new AmoebaKcpClient(channel);
                    kcpClient.configure(NetworkConfig.nextId, NetworkConfig.keepAliveSeconds, NetworkConfig.activeCount, NetworkConfig.maxRetries);
                    kcpClient.setPollInterval(NetworkConfig.pollIntervalMs);
                    kcpClient.setBufferSizes(NetworkConfig.bufferSize, NetworkConfig.bufferSize);
                    kcpClient.setTimeout((long) NetworkConfig.socketTimeoutMs);
                    kcpClient.setMtu(NetworkConfig.mtu);
                    kcpClient.setEnabled(NetworkConfig.enabled);
                    kcpClient.connect(new InetSocketAddress(host, 8991));
                    kcpClient.start();
                    AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "AmoebaKcpClient started");

                    // first send buffered header content (request line and headers)
                    AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "send header buf length: " + headerBuf.readableBytes() + " content:\n" + headerBuf.toString(Charset.defaultCharset()));
                    // Sent before the rest of this read, so the request line and headers reach the
                    // peer ahead of any body bytes.
                    kcpClient.send(headerBuf);
                }
                // This holds whatever parseHeaders left unread after the blank line, or the whole
                // buffer on later reads.
                if (buf.readableBytes() > 0) {
                    AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "send buf length: " + buf.readableBytes() + " content:\n" + buf.toString(Charset.defaultCharset()));
                    // The finally block releases msg, which is this same buffer. Retaining first
                    // keeps the count above zero so the buffer stays valid for send.
                    buf.retain();
                    kcpClient.send(buf);
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelInactive: " + ctx);
            // This is null when the connection ends before the headers were complete, since no
            // client exists yet.
            if (kcpClient != null) {
                kcpClient.close();
            }
            ctx.close();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "exceptionCaught: " + ctx);
            cause.printStackTrace();
            if (kcpClient != null) {
                kcpClient.close();
            }
            ctx.close();
        }

        /**
         * Consumes buf line by line, and the state in lineBuffer carries partial lines between
         * calls. It stops at the blank line and leaves any bytes after it in buf.
         */
        public void parseHeaders(ByteBuf buf) {
            while (buf.isReadable()) {
                if (headerComplete) {
                    throw new IllegalStateException("already complete");
                }

                String line = readLine(buf);
                if (line == null) {
                    return;
                }

                if (line.startsWith("Host: ")) {
                    // For "Host: example.com:8080" the split gives ["Host", " example.com",
                    // "8080"], so host is example.com and port is 8080. For "Host: example.com"
                    // there are two parts and port becomes 80.
                    String[] splits = line.split(":");
                    host = splits[1].trim();
                    if (splits.length == 3) {
                        port = Integer.parseInt(splits[2]); // Host: blabla:8080
                    } else {
                        port = 80;
                    }
                }

                if (line.isEmpty()) {
                    // Port is 0 only if no Host line was seen, because both branches above set it.
                    if (host == null || port == 0) {
                        throw new IllegalStateException("cannot find header 'Host'");
                    }
                    // Header collection is finished here, so from now on the buffer is only read
                    // when it is sent.
                    headerBuf = headerBuf.asReadOnly();
                    headerComplete = true;
                    break;
                }
            }
        }

        /**
         * Moves bytes one at a time into both headerBuf and lineBuffer. It returns the text before
         * CRLF when a line ends, or null when buf runs out mid-line, keeping the partial line for
         * the next call.
         */
        private String readLine(ByteBuf buf) {
            while (buf.isReadable()) {
                byte b = buf.readByte();
                headerBuf.writeByte(b);
                lineBuffer.append((char) b);
                int pos = lineBuffer.length();
                // For "GET / HTTP/1.1\r\n" this passes only after the final '\n'. The line "GET /
                // HTTP/1.1" is returned and lineBuffer is emptied.
                if (pos < 2 || !lineBuffer.substring(pos - 2).equals("\r\n")) {
                    continue;
                }

                String line = lineBuffer.substring(0, pos - 2);
                lineBuffer.delete(0, pos);
                return line;
            }
            return null;
        }
    }
}
