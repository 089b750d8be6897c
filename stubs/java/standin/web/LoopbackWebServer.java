/*
 * Stand-in, on loopback, for the outside web servers the screens part talks to: the web pages and
 * video sites opened in the browser tab, the upgrade server (update config JSON and the APK), the
 * feedback server, the network-diagnosis result servers, the membership exchange server and the
 * privacy pages. It serves the pages and files a test or the start puts into it (with HTTP Range
 * support, so paused downloads resume) and records what is posted to it.
 * startAndPointSettings() starts it on a free port and points the settings at it: the system
 * properties wlanplay.upgrade.url, wlanplay.feedback.url, netdoctor.nd.url, netdoctor.mirror.url,
 * wlanplay.stats.url, wlanplay.privacy.url and wlanplay.agreement.url.
 */
package standin.web;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class LoopbackWebServer extends NanoHTTPD {

    /** One request as received: method, path, query string, headers (lower-case names) and body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;

        Received(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }

    private static final class Content {
        final byte[] bytes;
        final String mimeType;
        final Map<String, String> headers;
        final int bytesPerSecond;

        Content(byte[] bytes, String mimeType, Map<String, String> headers, int bytesPerSecond) {
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.headers = headers;
            this.bytesPerSecond = bytesPerSecond;
        }
    }

    /** Hands out its bytes no faster than bytesPerSecond, as a slow link does. */
    private static final class ThrottledStream extends java.io.InputStream {
        private final ByteArrayInputStream in;
        private final int bytesPerSecond;

        ThrottledStream(ByteArrayInputStream in, int bytesPerSecond) {
            this.in = in;
            this.bytesPerSecond = bytesPerSecond;
        }

        @Override
        public int read() {
            return in.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int chunk = Math.max(1, Math.min(len, bytesPerSecond / 10));
            int n = in.read(b, off, chunk);
            if (n > 0) {
                try {
                    Thread.sleep(100L * n / chunk);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return n;
        }
    }

    private final Map<String, Content> contents = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public LoopbackWebServer() {
        super("127.0.0.1", 0);
    }

    public static LoopbackWebServer startAndPointSettings() throws IOException {
        LoopbackWebServer server = new LoopbackWebServer();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = server.getBaseUrl();
        System.setProperty("wlanplay.upgrade.url", base + "/product/wnplay/android/wlanplay_update_config.json");
        System.setProperty("wlanplay.feedback.url", base + "/feedbacks");
        System.setProperty("netdoctor.nd.url", base + "/nd/dt");
        System.setProperty("netdoctor.mirror.url", base + "/qos");
        System.setProperty("wlanplay.stats.url", base + "/stats/qos");
        System.setProperty("wlanplay.privacy.url", base + "/common/app/privateh5_app.html");
        System.setProperty("wlanplay.agreement.url", base + "/common/loginProtocol.html");
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Serves body at path (query strings are ignored when matching). */
    public void put(String path, String mimeType, byte[] body) {
        contents.put(path, new Content(body, mimeType, new HashMap<String, String>(), 0));
    }

    /** Serves body at path, sending at most bytesPerSecond. */
    public void putSlow(String path, String mimeType, byte[] body, int bytesPerSecond) {
        contents.put(path, new Content(body, mimeType, new HashMap<String, String>(), bytesPerSecond));
    }

    public void put(String path, String mimeType, String body) {
        put(path, mimeType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves body at path with extra response headers. */
    public void put(String path, String mimeType, String body, Map<String, String> headers) {
        contents.put(path, new Content(body.getBytes(StandardCharsets.UTF_8), mimeType, headers, 0));
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> getReceived(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : getReceived()) {
            if (r.path.equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String body = "";
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            body = readBody(session);
        }
        received.add(new Received(session.getMethod().name(), session.getUri(), session.getQueryParameterString(),
                new HashMap<>(session.getHeaders()), body));

        Content content = contents.get(session.getUri());
        if (content == null) {
            if (session.getMethod() == Method.POST) {
                // a posted report or feedback is accepted as the real servers do
                return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":0}");
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        Response response = rangeResponse(session.getHeaders().get("range"), content);
        for (Map.Entry<String, String> e : content.headers.entrySet()) {
            response.addHeader(e.getKey(), e.getValue());
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private static Response rangeResponse(String range, Content content) {
        int total = content.bytes.length;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            int start = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0].trim());
            int end = parts.length > 1 && !parts[1].trim().isEmpty() ? Integer.parseInt(parts[1].trim()) : total - 1;
            end = Math.min(end, total - 1);
            if (start >= total) {
                Response r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + total);
                return r;
            }
            int length = end - start + 1;
            Response r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, content.mimeType,
                    stream(content, new ByteArrayInputStream(content.bytes, start, length)), length);
            r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
            return r;
        }
        return newFixedLengthResponse(Response.Status.OK, content.mimeType, stream(content, new ByteArrayInputStream(content.bytes)), total);
    }

    private static java.io.InputStream stream(Content content, ByteArrayInputStream in) {
        return content.bytesPerSecond > 0 ? new ThrottledStream(in, content.bytesPerSecond) : in;
    }

    private static String readBody(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return "";
        }
        if (files.containsKey("postData")) {
            return files.get("postData");
        }
        // form bodies are parsed into parameters; rebuild them as the body text
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            for (String v : e.getValue()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(v);
            }
        }
        return sb.toString();
    }
}
