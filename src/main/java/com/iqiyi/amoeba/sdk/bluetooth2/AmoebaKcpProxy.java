package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.common.log.AlogLogger;
import d.a.a.g;
import d.a.b.af;
import d.a.b.h;
import d.a.c.ao;
import d.a.c.b.n;
import d.a.c.k;
import d.a.c.m;
import d.a.c.p;
import d.a.c.q;
import d.a.c.s;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

public class AmoebaKcpProxy {
    private int localPort;
    private ao bossGroup;
    private ao workerGroup;

    public AmoebaKcpProxy(int localPort) {
        this.localPort = localPort;
    }

    public void start() {
        AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "start");
        bossGroup = new d.a.c.a.e_2();
        workerGroup = new d.a.c.a.e_2();
        try {
            g b = new g();
            b.a(bossGroup, workerGroup)
                    .a(d.a.c.b.a.d_2.class)
                    .b(new q<n>() {
                        @Override
                        protected void a(n ch) throws Exception {
                            ch.m().a(new k[]{new HttpProxyHandler()});
                        }
                    })
                    .a(s.s, 128)
                    .b(s.n, true);
            b.a(localPort).f();
        } catch (InterruptedException ignore) {
        }
    }

    class HttpProxyHandler extends p {
        h headerBuf = af.a();
        StringBuilder lineBuffer = new StringBuilder();
        boolean headerComplete;
        String host;
        int port;
        d.a.c.e_2 channel;
        AmoebaKcpClient kcpClient;

        @Override
        public void a(m ctx) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelActive: " + ctx);
            channel = ctx.a();
        }

        @Override
        public void a(m ctx, Object msg) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelRead: " + ctx);
            h buf = (h) msg;
            try {
                if (!headerComplete) {
                    parseHeaders(buf);
                    if (!headerComplete) {
                        buf.B();
                        return;
                    }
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
                    AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "send header buf length: " + headerBuf.h() + " content:\n" + headerBuf.a(Charset.defaultCharset()));
                    kcpClient.send(headerBuf);
                }
                if (buf.h() > 0) {
                    AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "send buf length: " + buf.h() + " content:\n" + buf.a(Charset.defaultCharset()));
                    buf.z();
                    kcpClient.send(buf);
                }
            } finally {
                d.a.e.q.a(msg);
            }
        }

        @Override
        public void b(m ctx) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "channelInactive: " + ctx);
            if (kcpClient != null) {
                kcpClient.close();
            }
            ctx.s();
        }

        @Override
        public void a(m ctx, Throwable cause) {
            AlogLogger.info("AMB_SDK_AmoebaKcpProxy", "exceptionCaught: " + ctx);
            cause.printStackTrace();
            if (kcpClient != null) {
                kcpClient.close();
            }
            ctx.s();
        }

        public void parseHeaders(h buf) {
            while (buf.g()) {
                if (headerComplete) {
                    throw new IllegalStateException("already complete");
                }

                String line = readLine(buf);
                if (line == null) {
                    return;
                }

                if (line.startsWith("Host: ")) {
                    String[] splits = line.split(":");
                    host = splits[1].trim();
                    if (splits.length == 3) {
                        port = Integer.parseInt(splits[2]); // Host: blabla:8080
                    } else {
                        port = 80;
                    }
                }

                if (line.isEmpty()) {
                    if (host == null || port == 0) {
                        throw new IllegalStateException("cannot find header 'Host'");
                    }
                    headerBuf = headerBuf.b();
                    headerComplete = true;
                    break;
                }
            }
        }

        private String readLine(h buf) {
            while (buf.g()) {
                byte b = buf.m();
                headerBuf.v(b);
                lineBuffer.append((char) b);
                int pos = lineBuffer.length();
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
