/*
 * Stand-in for the live-cast RTMP ingest server, on 127.0.0.1: it accepts publishers speaking the
 * framing of the RTMPMuxer stand-in ("PUBLISH <path> <info>" then "A|V <ts> <len>" frames) and counts
 * what arrives per stream path. Used by the tests and the start command; it never listens beyond
 * loopback.
 */
package standin.rtmp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accepts loopback connections, each served on its own thread, and tallies payload bytes and
 * frames for each stream path; unlike an RTMP server, it does no handshake and no chunk-stream
 * framing but expects a text header line, and it skips every payload unread, counting its declared
 * length instead of decoding the media.
 */
public class LoopbackRtmpServer {
    private ServerSocket server;
    private volatile boolean running;
    private final Map<String, AtomicLong> bytes = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> frames = new ConcurrentHashMap<>();
    private final AtomicInteger open = new AtomicInteger();

    public LoopbackRtmpServer start() throws IOException {
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "LoopbackRtmpServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** rtmp URL of a stream path, e.g. "/live/abc". */
    public String url(String path) {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + path;
    }

    public long bytesReceived(String path) {
        AtomicLong n = bytes.get(path);
        return n == null ? 0 : n.get();
    }

    public long framesReceived(String path) {
        AtomicLong n = frames.get(path);
        return n == null ? 0 : n.get();
    }

    /** Whether a publisher has announced this stream path. */
    public boolean published(String path) {
        return bytes.containsKey(path);
    }

    /** Publishers connected right now. */
    public int openConnections() {
        return open.get();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') buf.write(c);
        if (c < 0 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private void serve(Socket socket) {
        open.incrementAndGet();
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream())) {
            String header = readLine(in);
            if (header == null || !header.startsWith("PUBLISH ")) return;
            String path = header.split(" ")[1];
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            AtomicLong b = bytes.computeIfAbsent(path, k -> new AtomicLong());
            AtomicLong f = frames.computeIfAbsent(path, k -> new AtomicLong());
            String line;
            while ((line = readLine(in)) != null) {
                String[] p = line.split(" ");
                if (p.length < 3) break;
                int len = Integer.parseInt(p[2]);
                long skipped = 0;
                while (skipped < len) {
                    long n = in.skip(len - skipped);
                    if (n <= 0) {
                        if (in.read() < 0) break;
                        n = 1;
                    }
                    skipped += n;
                }
                b.addAndGet(len);
                f.incrementAndGet();
            }
        } catch (IOException | RuntimeException ignored) {
        } finally {
            open.decrementAndGet();
        }
    }
}
