/*
 * Runs Request and HttpManager end to end against a com.sun HttpServer on 127.0.0.1. The server
 * gets a free port and is started before each test and stopped after it. setUp registers paths
 * that answer JSON, echo the method, Content-Type and body, send a quoted charset, or answer 404
 * and 500, and the last two count their hits. Synchronous calls use execute() and read the
 * Response fields. Asynchronous calls go through enqueueAndWait, which pumps the main looper until
 * a listener fires. Raw ServerSocket peers cover refused connections and https retries.
 */
package org.velreren.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.b.body.JsonBody;
import org.velreren.b.dns.HostMapper;
import org.velreren.b.error.RequestException;
import org.velreren.net.callback.Listener;

/**
 * Requests through HttpManager against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    private String base;
    /**
     * Hit counters for /broken and /missing, so a test can tell how many times a request was
     * actually sent.
     */
    private final AtomicInteger serverErrorHits = new AtomicInteger();
    private final AtomicInteger notFoundHits = new AtomicInteger();

    /**
     * Sends one complete answer. The UTF-8 byte count is passed as a fixed content length before
     * the body is written, and closing the stream ends the exchange. A 404 or 500 still carries
     * its body this way.
     */
    private static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Reads the request body to its end in 1 KB steps and decodes it as UTF-8, so an empty body
     * gives "".
     */
    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The raw query is copied into data.query, so a GET with page=2 comes back as
                // "page=2"; with no query it is "".
                String query = exchange.getRequestURI().getRawQuery();
                answer(exchange, 200, "application/json; charset=UTF-8",
                        "{\"code\":\"A00000\",\"data\":{\"name\":\"wlan\",\"query\":\"" + (query == null ? "" : query) + "\"}}");
            }
        });
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Answers METHOD|Content-Type|body; with no Content-Type header the middle part is
                // the text "null", as in "GET|null|".
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                answer(exchange, 200, "text/plain; charset=UTF-8",
                        exchange.getRequestMethod() + "|" + type + "|" + readBody(exchange));
            }
        });
        server.createContext("/quoted", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The charset is written in quotes, and
                // textAnswerNamingItsCharsetInQuotesIsDelivered expects it to decode with no
                // error.
                answer(exchange, 200, "text/plain; charset=\"UTF-8\"", "quoted charset");
            }
        });
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                notFoundHits.incrementAndGet();
                answer(exchange, 404, "text/plain", "no such page");
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serverErrorHits.incrementAndGet();
                answer(exchange, 500, "text/plain", "server broke");
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Context app = RuntimeEnvironment.getApplication();
        HttpManager.getInstance().init(app, new HttpManager.Builder()
                .setCacheDir(new File(app.getCacheDir(), "http"))
                .setRetryPolicy(1, 0));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Enqueues the request, then runs up to 250 rounds of a 20 ms sleep and an idle of the main
     * looper, about 5 s in all, so posted callbacks get to run. The result is the entity on
     * success, "error " plus the message on failure, and null if neither arrives in time.
     */
    private String enqueueAndWait(Request<String> request) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        request.enqueue(new Listener<String>() {
            @Override
            public void onSuccess(String entity) {
                result.set(entity);
            }

            @Override
            public void onError(RequestException error) {
                result.set("error " + error.getMessage());
            }
        });
        for (int i = 0; i < 250 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void getReturnsTheParsedJsonAnswer() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("page", "2");
        // On a GET the params go into the query string, so the handler echoes "page=2".
        Response<JSONObject> response = new Request.Builder<JSONObject>()
                .setUrl(base + "/json")
                .setParams(params)
                .build(JSONObject.class)
                .execute();

        assertTrue(response.isSuccess());
        assertEquals(200, response.statusCode);
        JSONObject data = response.result.optJSONObject("data");
        assertEquals("wlan", data.optString("name"));
        assertEquals("page=2", data.optString("query"));
    }

    @Test
    public void postSendsJsonAndFormBodies() {
        // A JsonBody is expected to arrive with the content type application/json; charset=UTF-8
        // and its text unchanged.
        Response<String> json = new Request.Builder<String>()
                .setUrl(base + "/echo")
                .setMethod(Request.Method.POST)
                .setBody(new JsonBody("{\"a\":1}"))
                .build(String.class)
                .execute();
        assertEquals("POST|application/json; charset=UTF-8|{\"a\":1}", json.result);

        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", "a b");
        form.put("size", "3");
        // Params on a POST with no body are form-encoded: the space in "a b" becomes "+", and the
        // LinkedHashMap keeps name before size, giving name=a+b&size=3.
        Response<String> posted = new Request.Builder<String>()
                .setUrl(base + "/echo")
                .setMethod(Request.Method.POST)
                .setParams(form)
                .build(String.class)
                .execute();
        assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|name=a+b&size=3", posted.result);
    }

    @Test
    public void postWithoutParamsSendsAnEmptyBody() {
        // With neither a body nor params, the server is expected to see no Content-Type and an
        // empty body, "POST|null|".
        Response<String> posted = new Request.Builder<String>()
                .setUrl(base + "/echo")
                .setMethod(Request.Method.POST)
                .build(String.class)
                .execute();
        assertEquals(200, posted.statusCode);
        assertEquals("POST|null|", posted.result);
    }

    @Test
    public void requestReportingLocalAddressNamesTheLocalPortOfItsConnection() {
        // Added only for this test: answers the port the client connected from, then the raw
        // query.
        server.createContext("/peer", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "text/plain; charset=UTF-8",
                        exchange.getRemoteAddress().getPort() + "|" + exchange.getRequestURI().getRawQuery());
            }
        });
        Response<String> response = new Request.Builder<String>()
                .setUrl(base + "/peer")
                .setReportLocalAddress()
                .build(String.class)
                .execute();
        // A limit of 2 keeps the query whole. answer[0] is the port the server saw, and answer[1]
        // must hold wsc_sp set to that same port and wsc_iip=127.0.0.1.
        String[] answer = response.result.split("\\|", 2);
        assertTrue(answer[1], answer[1].contains("wsc_sp=" + answer[0] + "&wsc_iip=127.0.0.1"));
    }

    @Test
    public void enqueueDeliversTheAnswerOnTheCallerLooper() throws InterruptedException {
        // A plain GET whose answer comes back through the listener while enqueueAndWait idles the
        // main looper.
        String answer = enqueueAndWait(new Request.Builder<String>()
                .setUrl(base + "/echo")
                .build(String.class));
        assertEquals("GET|null|", answer);
    }

    @Test
    public void cachedAnswerIsServedWhenTheServerIsGone() throws InterruptedException {
        String url = base + "/echo";
        // The first request goes to the network and is expected to store its answer under
        // "echo-key".
        String first = enqueueAndWait(new Request.Builder<String>()
                .setUrl(url)
                .setCacheMode(Request.CacheMode.CACHE_AND_NET, "echo-key", 60 * 1000L)
                .build(String.class));
        assertEquals("GET|null|", first);
        // With the server down, the next answer can only come from the cache.
        server.stop(0);

        String cached = enqueueAndWait(new Request.Builder<String>()
                .setUrl(url)
                .setCacheMode(Request.CacheMode.ONLY_CACHE, "echo-key", 60 * 1000L)
                .build(String.class));
        assertEquals("GET|null|", cached);

        // A key with nothing stored fails with "only cache,but no cache!", which enqueueAndWait
        // prefixes with "error ".
        String missing = enqueueAndWait(new Request.Builder<String>()
                .setUrl(url)
                .setCacheMode(Request.CacheMode.ONLY_CACHE, "other-key", 60 * 1000L)
                .build(String.class));
        assertEquals("error only cache,but no cache!", missing);
    }

    @Test
    public void textAnswerNamingItsCharsetInQuotesIsDelivered() {
        Response<String> response = new Request.Builder<String>()
                .setUrl(base + "/quoted")
                .build(String.class)
                .execute();

        assertNull(response.error);
        assertEquals("quoted charset", response.result);
    }

    @Test
    public void hostMapperOfOneRequestDoesNotResolveTheRequestsAfterIt() {
        String url = "http://localhost:" + server.getAddress().getPort() + "/echo";
        new Request.Builder<String>()
                .setUrl(url)
                .setHostMapper(new HostMapper() {
                    @Override
                    public String mapHost(String hostname) {
                        return "localhost".equals(hostname) ? "127.0.0.2" : null;
                    }
                })
                .build(String.class)
                .execute();

        // The same URL with no mapper must reach the server, which shows the mapping stayed with
        // the first request.
        Response<String> plain = new Request.Builder<String>()
                .setUrl(url)
                .build(String.class)
                .execute();
        assertEquals("GET|null|", plain.result);
    }

    @Test
    public void unreachableHostGivesAConnectError() throws IOException {
        // Binds a free port and closes it again, so the port is known and has no listener, and a
        // connection to it is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();

        Response<String> response = new Request.Builder<String>()
                .setUrl("http://127.0.0.1:" + closedPort + "/nothing")
                .build(String.class)
                .execute();

        // A transport failure is expected to give statusCode -1, no result, and the
        // ConnectException as the cause of the error.
        assertNotNull(response.error);
        assertNull(response.result);
        assertEquals(-1, response.statusCode);
        assertTrue(response.error.getCause() instanceof ConnectException);
    }

    @Test
    public void clientErrorsFailAtOnceAndServerErrorsAreRetried() {
        // A 404 is expected to fail after a single hit, with the code on both the response and the
        // response held by the error.
        Response<String> notFound = new Request.Builder<String>()
                .setUrl(base + "/missing")
                .build(String.class)
                .execute();
        assertEquals(404, notFound.statusCode);
        assertEquals(404, notFound.error.getResponse().statusCode);
        assertEquals(1, notFoundHits.get());

        // A 500 is expected to be sent more than once, and the body "server broke" is kept on the
        // response held by the error.
        Response<String> broken = new Request.Builder<String>()
                .setUrl(base + "/broken")
                .build(String.class)
                .execute();
        assertEquals(500, broken.statusCode);
        assertEquals("server broke", broken.error.getResponse().text);
        assertTrue(serverErrorHits.get() > 1);
    }

    /**
     * Sends an https request to a local socket that notes how each connection starts (a TLS hello
     * or a plain http request) and then closes it or leaves it unanswered.
     */
    private String attemptsOfHttpsRequest(final boolean closeEachConnection, int retries) throws IOException {
        // A backlog of 5 holds the retried connections. The accepting thread ends when
        // server.close() makes accept throw.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final StringBuffer attempts = new StringBuffer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        // Only the first byte is read: a plain http request starts with 'G' from
                        // GET, and anything else is counted as a TLS hello.
                        attempts.append(socket.getInputStream().read() == 'G' ? "http " : "tls ");
                        // Closing at once makes the handshake fail. Leaving the socket open lets
                        // the 200 ms timeouts expire instead.
                        if (closeEachConnection) {
                            socket.close();
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        Response<String> response = new Request.Builder<String>()
                .setUrl("https://127.0.0.1:" + server.getLocalPort() + "/echo")
                .setRetries(retries)
                .setTimeouts(200, 200, 200)
                .build(String.class)
                .execute();
        server.close();
        assertNotNull(response.error);
        return attempts.toString();
    }

    @Test
    public void retryAfterTwoSslErrorsStaysHttps() throws IOException {
        String attempts = attemptsOfHttpsRequest(true, 2);
        // After two retries on closed connections, every attempt must still open with a TLS hello,
        // and none may fall back to plain http.
        assertTrue(attempts, attempts.startsWith("tls tls ") && !attempts.contains("http"));
    }

    @Test
    public void retryOfATimedOutHttpsRequestStaysHttps() throws IOException {
        // A single retry after a timeout must also start with a second TLS hello.
        String attempts = attemptsOfHttpsRequest(false, 1);
        assertTrue(attempts, attempts.startsWith("tls tls ") && !attempts.contains("http"));
    }
}
