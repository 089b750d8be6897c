/*
 * Stand-in for the outside servers of the event, fingerprint and crash SDKs, on loopback: the
 * pingback collector (/act, /evt, /qos, /b, /v5/alt/act ...), the cloud switch
 * (/fusion/3.0/switch/ext), the event schema service (/openapi/v2/frontend/listEvent), the DFP
 * server (/security/dfp/sign, /security/dfp/sign_mix, /security/dfp/report) and the crash upload
 * (/crash/report). It records what it receives and answers from its own data.
 * startAndPointSettings() starts it on a free port and points the settings at it: the system
 * properties pingback.host, pingback.switch.url, pingback.schema.url, dfp.server.url and
 * crashreporter.upload.url.
 */
package org.velreren.android.pingback.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class LoopbackServer extends NanoHTTPD {

    /** One request as received: method, path, query/form parameters and raw body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Received(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private volatile boolean down;
    private volatile String switchContent = "{}";
    private volatile String schemaResponse = "{\"code\":\"E9999\"}";
    private volatile String dfpConfig = null;
    private int issued;

    public LoopbackServer() {
        super("127.0.0.1", 0);
    }

    public static LoopbackServer startAndPointSettings() throws IOException {
        LoopbackServer server = new LoopbackServer();
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = server.getBaseUrl();
        System.setProperty("pingback.host", base);
        System.setProperty("pingback.switch.url", base + "/fusion/3.0/switch/ext");
        System.setProperty("pingback.schema.url", base + "/openapi/v2/frontend/listEvent");
        System.setProperty("dfp.server.url", base);
        System.setProperty("crashreporter.upload.url", base + "/crash/report");
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** While down, every request is answered 503 and nothing is recorded. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The "content" object the switch answers for pingback_ctrl,pingback. */
    public void setSwitchContent(String contentJson) {
        this.switchContent = contentJson;
    }

    public void setSchemaResponse(String json) {
        this.schemaResponse = json;
    }

    /** The dfp_config object the switch answers for content=dfp_config; none by default. */
    public void setDfpConfig(String json) {
        this.dfpConfig = json;
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> getReceived(String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : getReceived()) {
            if (r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * The single events posted to the collector: a GET's parameters, or each object of a POST's
     * msg array (with the query parameters of its request).
     */
    public List<Map<String, String>> getEvents(String pathPrefix) {
        List<Map<String, String>> events = new ArrayList<>();
        for (Received r : getReceived(pathPrefix)) {
            String msg = r.params.get("msg");
            if (msg == null) {
                events.add(r.params);
                continue;
            }
            try {
                JSONArray array = new JSONArray(msg);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Map<String, String> event = new LinkedHashMap<>();
                    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                        String k = it.next();
                        event.put(k, o.optString(k));
                    }
                    Map<String, String> query = new HashMap<>(r.params);
                    query.remove("msg");
                    event.putAll(query);
                    events.add(event);
                }
            } catch (JSONException e) {
                events.add(r.params);
            }
        }
        return events;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        if (down) {
            response = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "down");
        } else {
            response = record(session);
        }
        // One request per connection, so no client holds a connection the server has timed out.
        response.closeConnection(true);
        return response;
    }

    private Response record(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        String body = "";
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            try {
                session.parseBody(files);
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
            }
            body = files.containsKey("postData") ? files.get("postData") : "";
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
            params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        String path = session.getUri();
        received.add(new Received(session.getMethod().name(), path, params, body));
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer(path, params));
    }

    private String answer(String path, Map<String, String> params) {
        if (path.startsWith("/fusion/3.0/switch/ext")) {
            String content = params.get("content");
            if (content != null && content.contains("dfp_config")) {
                return "{\"content\":{" + (dfpConfig == null ? "" : "\"dfp_config\":" + dfpConfig) + "}}";
            }
            return "{\"code\":\"A00000\",\"content\":" + switchContent + "}";
        }
        if (path.startsWith("/openapi/v2/frontend/listEvent")) {
            return schemaResponse;
        }
        if (path.startsWith("/security/dfp/sign")) {
            return issueDfp(params);
        }
        if (path.startsWith("/security/dfp/report")) {
            return "{\"code\":0}";
        }
        return "{\"code\":\"A00000\"}";
    }

    /**
     * Issues a fingerprint for a signed request: the hash of its sig and the issue count, valid
     * for a day. A request without sig gets an error code.
     */
    private synchronized String issueDfp(Map<String, String> params) {
        String sig = params.get("sig");
        if (sig == null || sig.isEmpty()) {
            return "{\"code\":1,\"errorCode\":\"SIGN_MISSING\"}";
        }
        issued++;
        String dfp = sha1(sig + ":" + issued);
        long now = System.currentTimeMillis();
        return "{\"code\":0,\"result\":{\"dfp\":\"" + dfp + "\",\"expireAt\":" + (now + 86400000L)
                + ",\"ttl\":86400,\"extend\":{\"smid\":\"\"}}}";
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return s;
        }
    }
}
