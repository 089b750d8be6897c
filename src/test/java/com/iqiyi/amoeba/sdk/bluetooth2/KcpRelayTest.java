/*
 * Drives one HTTP request through the proxy and the relay over loopback and checks that the same
 * bytes come back unchanged. Each test starts an AmoebaKcpServer with the configured MTU, then a
 * proxy on its own port. It writes a 65-byte GET to the proxy over TCP and compares what it reads
 * back with what it sent. The second test sends the header in two writes and waits for the proxy's
 * log between them, so the proxy sees the header split. The server field is kept only so tearDown
 * can close the server after each test.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.iqiyi.amoeba.sharezone.LoopbackEngine;

/**
 * KCP relay on loopback: an HTTP client talks to the proxy on 8992, the proxy relays
 * the bytes over UDP sessions to the relay server on 8991, whose handler sends them back.
 */
@RunWith(RobolectricTestRunner.class)
public class KcpRelayTest {
    /**
     * Set by each test before anything else, because tearDown runs even when a test fails part way
     * and must close the server so 8991 is free for the next test.
     */
    private AmoebaKcpServer server;

    @After
    public void tearDown() {
        // Still null when a test failed before the server was built.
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

        // 65 ASCII bytes: the 41-byte request line, the 22-byte Host line and the 2-byte blank
        // line; in ASCII the char count equals the byte count, which the read loop and the
        // comparison rely on.
        String request = "GET http://127.0.0.1:8991/file HTTP/1.1\r\nHost: 127.0.0.1:8991\r\n\r\n";
        try (Socket socket = new Socket("127.0.0.1", 8992)) {
            // A read that waits longer than 10 seconds throws, so a lost echo fails the test
            // instead of hanging it.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream echoed = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until at least 65 bytes have arrived; if the stream ends first, the loop stops
            // and the short result fails the comparison.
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

    @Test
    public void requestWhoseHeaderArrivesInTwoPartsTravelsTheRelay() throws Exception {
        server = new AmoebaKcpServer(8991, 1);
        server.setMtu(NetworkConfig.mtu);
        server.start();
        new AmoebaKcpProxy(8993).start();

        String head = "GET http://127.0.0.1:8991/file HTTP/1.1\r\n";
        String request = head + "Host: 127.0.0.1:8991\r\n\r\n";
        try (Socket socket = new Socket("127.0.0.1", 8993)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // the proxy has read the first part before the rest is sent
            LoopbackEngine.waitFor(() -> ShadowLog.getLogsForTag("AMB_SDK_AmoebaKcpProxy").stream()
                    .anyMatch(l -> l.msg.startsWith("channelRead")));
            // Sends the remaining 24 bytes, from offset 41 to the end, only after the proxy has
            // logged its first read.
            out.write(request.substring(head.length()).getBytes(StandardCharsets.US_ASCII));
            out.flush();

            // Blocks until all 65 bytes arrive or the stream ends; on an early end fewer bytes
            // come back and the assertion fails.
            byte[] echoed = socket.getInputStream().readNBytes(request.length());
            assertEquals(request, new String(echoed, StandardCharsets.US_ASCII));
        }
    }
}
