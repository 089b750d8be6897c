package org.velreren.b.dns.stats;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import e.ac;
import e.ae;
import e.e_2;
import e.q;
import e.r;
import e.y;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.network.util.HeaderUtils;
import org.velreren.network.DebugLog;

/**
 * Fills one HttpStatistics per call from event callbacks. Times come from
 * SystemClock.elapsedRealtime in ms, and each duration is end minus start, e.g. dnsStart 1000 and
 * dnsEnd 1042 give 42.
 */
public class MetricsListener extends q {
    private HttpStatistics metrics;

    public MetricsListener() {
        metrics = new HttpStatistics();
    }

    @Override
    public void a(e_2 call) {
        metrics.url = HeaderUtils.urlOf(call);
        // Host, path and hash are set only for a non-empty URL. Otherwise they keep their previous
        // values.
        if (!TextUtils.isEmpty(metrics.url)) {
            Uri uri = Uri.parse(metrics.url);
            metrics.host = uri.getHost();
            metrics.path = uri.getPath();
            metrics.urlHash = HeaderUtils.hashUrl(metrics.url);
        }
        metrics.callStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, String s) {
        metrics.dnsStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, String domain, List<InetAddress> list) {
        metrics.dnsEndMs = SystemClock.elapsedRealtime();
        metrics.dnsDurationMs = metrics.dnsEndMs - metrics.dnsStartMs;
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        metrics.connectStartMs = SystemClock.elapsedRealtime();
        // The address is recorded only when it is resolved. If not, a(call, request) later tries
        // to fill it from the call's connection.
        if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
            metrics.remoteAddress = inetSocketAddress.getAddress().getHostAddress();
        }
    }

    @Override
    public void b(e_2 call) {
        metrics.secureStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, r connection) {
        metrics.connectionAcquiredMs = SystemClock.elapsedRealtime();
        // Measured from secureStartMs, set by b(call), not from connectStartMs.
        metrics.connectionDurationMs = metrics.connectionAcquiredMs - metrics.secureStartMs;
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress,
                   Proxy proxy, y handshake) {
        metrics.connectEndMs = SystemClock.elapsedRealtime();
        metrics.connectDurationMs = metrics.connectEndMs - metrics.connectStartMs;
        metrics.handshakeInfo = HeaderUtils.handshakeInfo(handshake);
    }

    @Override
    public void a(e_2 call, InetSocketAddress inetSocketAddress,
                      Proxy proxy, y handshake, IOException ioe) {
        metrics.connectEndMs = SystemClock.elapsedRealtime();
        metrics.connectDurationMs = metrics.connectEndMs - metrics.connectStartMs;
        metrics.handshakeInfo = HeaderUtils.handshakeInfo(handshake);
        // error codes for a connect timeout and a refused connection
        if (ioe instanceof SocketTimeoutException) {
            // 71 marks a timeout and 5 a refused connection; 5 matches ErrorClassifier's tag for
            // ConnectException. Other exceptions leave errorCode unchanged.
            metrics.errorCode = 71;
        } else if (ioe instanceof ConnectException) {
            metrics.errorCode = 5;
        }
    }

    @Override
    public void c(e_2 call) {
        metrics.requestStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, ac request) {
        // Fallback for when the connect-start event recorded no address.
        if (metrics.remoteAddress == null) {
            metrics.remoteAddress = resolveHost(call);
        }
        // A handshake already captured by connect success or failure is kept.
        if (metrics.handshakeInfo == null && e.a.a_2.a.a(call) != null && e.a.a_2.a.a(call).d() != null) {
            y shake = e.a.a_2.a.a(call).d().c();
            metrics.handshakeInfo = HeaderUtils.handshakeInfo(shake);
        }
        metrics.requestEndMs = SystemClock.elapsedRealtime();
        metrics.requestDurationMs = metrics.requestEndMs - metrics.requestStartMs;
        metrics.method = request.b();
        // Overwrites the host parsed from the URL at call start with the request's own value.
        metrics.host = request.a().f();
        metrics.scheme = request.a().b();
        metrics.connectionHeader = request.a("Connection");
    }

    @Override
    public void d(e_2 call) {
        metrics.requestBodyStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, long byteCount) {
        metrics.requestBodyEndMs = SystemClock.elapsedRealtime();
        metrics.requestBodyDurationMs = metrics.requestBodyEndMs - metrics.requestBodyStartMs;
        metrics.requestBodyBytes = byteCount;
    }

    @Override
    public void e(e_2 call) {
        metrics.responseHeadersStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void a(e_2 call, ae response) {
        metrics.responseHeadersEndMs = SystemClock.elapsedRealtime();
        metrics.responseHeadersDurationMs = metrics.responseHeadersEndMs - metrics.responseHeadersStartMs;
        metrics.responseCode = response.c();
        metrics.contentEncoding = response.a("content-encoding");
        // A nonzero requestBodyEndMs is taken to mean a body was sent, so the wait is counted from
        // the body's end. For example, body end 2000 and headers end 2150 give 150; otherwise the
        // wait is counted from the end of the headers.
        if (metrics.requestBodyEndMs != 0) {
            metrics.responseWaitMs = metrics.responseHeadersEndMs - metrics.requestBodyEndMs;
        } else {
            metrics.responseWaitMs = metrics.responseHeadersEndMs - metrics.requestEndMs;
        }
    }

    @Override
    public void f(e_2 call) {
        metrics.responseBodyStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void b(e_2 call, long byteCount) {
        metrics.responseBodyBytes = byteCount;
        metrics.responseBodyEndMs = SystemClock.elapsedRealtime();
        metrics.responseBodyDurationMs = metrics.responseBodyEndMs - metrics.responseBodyStartMs;
    }

    @Override
    public void g(e_2 call) {
        // Success path. a(call, IOException) sets the same end fields on failure.
        metrics.callEndMs = SystemClock.elapsedRealtime();
        metrics.totalDurationMs = metrics.callEndMs - metrics.callStartMs;
    }

    @Override
    public void a(e_2 call, IOException exception) {
        metrics.callEndMs = SystemClock.elapsedRealtime();
        metrics.totalDurationMs = metrics.callEndMs - metrics.callStartMs;
        metrics.exception = exception;
        // timeout after the response headers arrived
        if (metrics.responseHeadersEndMs > 0 && exception instanceof SocketTimeoutException) {
            metrics.errorCode = 73;
        }
        DebugLog.log("Statistics: " + exception);
    }

    @Override
    public void a(ac request) {
        String url = request.a().toString();
        DebugLog.print("FOLLOW_UP url = " + url);
        // Created lazily on the first follow-up. Each entry stores the URL and the wall-clock
        // time, unlike the elapsedRealtime fields.
        if (metrics.followUp == null) {
            metrics.followUp = new JSONArray();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("url", url);
            object.put("timestamp", System.currentTimeMillis());
            metrics.followUp.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String resolveHost(e_2 call) {
        String hostname = null;
        // Returns null when any step of this chain yields null or the remote address is
        // unresolved.
        if (e.a.a_2.a.a(call) != null && e.a.a_2.a.a(call).d() != null && e.a.a_2.a.a(call).d().a() != null) {
            InetSocketAddress remote = e.a.a_2.a.a(call).d().a().c();
            if (remote != null && remote.getAddress() != null) {
                hostname = remote.getAddress().getHostAddress();
            }
        }
        return hostname;
    }

    /**
     * Returns the live object, not a copy.
     */
    public HttpStatistics getMetrics() {
        return metrics;
    }
}
