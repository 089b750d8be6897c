package com.iqiyi.amoeba.sdk.bluetooth2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * KCP relay (TRANSFER-18) on loopback: an HTTP client talks to the proxy on 8992, the proxy relays
 * the bytes over UDP sessions to the relay server on 8991, whose handler sends them back.
 */
@RunWith(RobolectricTestRunner.class)
public class KcpRelayTest {
    private AmoebaKcpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void requestThroughProxyTravelsTheRelayAndBack() throws Exception {
        server = new AmoebaKcpServer(8991, 1);
        server.setMtu(NetworkConfig.mtu);
        server.start();
        AmoebaKcpProxy proxy = new AmoebaKcpProxy(8992);
        proxy.start();

        String request = "GET http://127.0.0.1:8991/file HTTP/1.1\r\nHost: 127.0.0.1:8991\r\n\r\n";
        try (Socket socket = new Socket("127.0.0.1", 8992)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream echoed = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            while (echoed.size() < request.length()) {
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                echoed.write(buf, 0, n);
            }
            assertEquals(request, echoed.toString("US-ASCII"));
        }
    }
}
