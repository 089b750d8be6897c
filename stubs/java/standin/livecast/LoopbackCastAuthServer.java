/*
 * Stand-in, on 127.0.0.1, for the live-cast sign-in and auth servers: the account web site (login
 * page, the user page it lands on after login), the passport user-info check
 * (/apis/user/info.action), the cast auth server (/auth/auth_query, answering the RTMP push URL of a
 * cast id) and the stream gateway (/auth/publish_disconnect). Nobody is logged in until login() is
 * called (or the login form is posted): that issues a session cookie "P00001=<token>", which the
 * checks then accept. The push URLs point at a loopback RTMP stand-in (standin.rtmp.LoopbackRtmpServer)
 * that startAndPointSettings() starts with it.
 * startAndPointSettings() points the system properties livecast.login.url, livecast.site.url,
 * livecast.userinfo.url, livecast.auth.query.url and livecast.auth.disconnect.url at it.
 */
package standin.livecast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;
import standin.rtmp.LoopbackRtmpServer;

public class LoopbackCastAuthServer extends NanoHTTPD {
    private static final String COOKIE = "P00001";
    private final LoopbackRtmpServer rtmp;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<String> disconnected = new CopyOnWriteArrayList<>();
    private final List<String> queried = new CopyOnWriteArrayList<>();

    public LoopbackCastAuthServer(LoopbackRtmpServer rtmp) {
        super("127.0.0.1", 0);
        this.rtmp = rtmp;
    }

    /** Starts it and its RTMP stand-in on free loopback ports and points the settings at them. */
    public static LoopbackCastAuthServer startAndPointSettings() throws IOException {
        LoopbackCastAuthServer server = new LoopbackCastAuthServer(new LoopbackRtmpServer().start());
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = server.getBaseUrl();
        System.setProperty("livecast.login.url", base + "/user.html#baseLogin");
        System.setProperty("livecast.site.url", base + "/");
        System.setProperty("livecast.userinfo.url", base + "/apis/user/info.action");
        System.setProperty("livecast.auth.query.url", base + "/auth/auth_query");
        System.setProperty("livecast.auth.disconnect.url", base + "/auth/publish_disconnect");
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public LoopbackRtmpServer rtmp() {
        return rtmp;
    }

    /** Signs a user in, as the login form does; returns the cookie the site sets ("P00001=..."). */
    public String login() {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.add(token);
        return COOKIE + "=" + token;
    }

    /** Cast ids a publish_disconnect was asked for, in order. */
    public List<String> disconnects() {
        return disconnected;
    }

    /** Cast ids a push URL was asked for, in order. */
    public List<String> queries() {
        return queried;
    }

    private boolean loggedIn(IHTTPSession session) {
        String header = session.getHeaders().get("cookie");
        if (header == null) {
            return false;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.contains(kv[1])) {
                return true;
            }
        }
        return false;
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    private static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> params = session.getParms();
        switch (uri) {
            case "/user.html":
                return newFixedLengthResponse(Response.Status.OK, "text/html",
                        "<html><body><form method=\"post\" action=\"/login\">"
                                + "<input name=\"user\"><input name=\"password\" type=\"password\">"
                                + "<button>Sign in</button></form></body></html>");
            case "/login": {
                try {
                    session.parseBody(new HashMap<>());
                } catch (IOException | ResponseException ignored) {
                }
                Response r = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/html", "");
                r.addHeader("Set-Cookie", login() + "; Path=/");
                r.addHeader("Location", "/u/");
                return r;
            }
            case "/u/":
                return newFixedLengthResponse(Response.Status.OK, "text/html",
                        "<html><body>" + (loggedIn(session) ? "Signed in" : "Not signed in") + "</body></html>");
            case "/icon.png":
                return newFixedLengthResponse(Response.Status.OK, "image/png",
                        new ByteArrayInputStream(PNG_1X1), PNG_1X1.length);
            case "/apis/user/info.action":
                if (!loggedIn(session)) {
                    return json("{\"code\":\"A00001\",\"msg\":\"not logged in\"}");
                }
                return json("{\"code\":\"A00000\",\"data\":{\"userinfo\":{\"uid\":\"1001\",\"nickname\":\"Tester\","
                        + "\"icon\":" + quote(getBaseUrl() + "/icon.png") + "}}}");
            case "/auth/auth_query": {
                String castId = params.get("push_castid");
                if (!loggedIn(session) || castId == null || castId.isEmpty()) {
                    return json("{\"ret_status\":0,\"ret_msg\":\"not logged in or no cast id\"}");
                }
                queried.add(castId);
                return json("{\"ret_status\":1,\"ret_msg\":\"ok\",\"push_castid\":" + quote(castId)
                        + ",\"push_url\":" + quote(rtmp.url("/live/" + castId) + "?sign=" + Integer.toHexString(castId.hashCode()))
                        + ",\"livecast_info\":{\"dev_type\":\"pc\",\"ver\":\"1.0.0\"}}");
            }
            case "/auth/publish_disconnect": {
                String castId = params.get("push_castid");
                if (!loggedIn(session)) {
                    return json("{\"ret_status\":0,\"ret_msg\":\"not logged in\"}");
                }
                disconnected.add(castId);
                return json("{\"ret_status\":1,\"ret_msg\":\"ok\"}");
            }
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        }
    }

    @Override
    public void stop() {
        super.stop();
        rtmp.stop();
    }

    /** A 1x1 grey PNG, the user's avatar. */
    private static final byte[] PNG_1X1 = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==");
}
