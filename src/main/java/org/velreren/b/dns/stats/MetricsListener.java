/*
 * Records the timing and outcome of one OkHttp call into a single HttpStatistics object as events
 * arrive. Each phase stores a start time on its start event, then an end time and their difference
 * on its end event. All times come from SystemClock.elapsedRealtime, so durations are in
 * milliseconds and unaffected by wall-clock changes. Remote address and protocol come from connect
 * events when those fire; otherwise requestHeadersEnd reads them from the call's connection. Error
 * codes are set for connect timeouts, refused connections and timeouts after the headers arrive.
 */
package org.velreren.b.dns.stats;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.VendorEventListener;
import okhttp3.internal.Internal;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;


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

public class MetricsListener extends VendorEventListener {
    /**
     * Every callback writes into this one object, and callers read it through getMetrics.
     */
    private HttpStatistics metrics;

    public MetricsListener() {
        metrics = new HttpStatistics();
    }

    @Override
    public void callStart(Call call) {
        // Only a non-empty URL is parsed; otherwise host, path and hash stay unset.
        // requestHeadersEnd later overwrites the host.
        metrics.url = HeaderUtils.urlOf(call);
        if (!TextUtils.isEmpty(metrics.url)) {
            Uri uri = Uri.parse(metrics.url);
            metrics.host = uri.getHost();
            metrics.path = uri.getPath();
            metrics.urlHash = HeaderUtils.hashUrl(metrics.url);
        }
        metrics.callStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsStart(Call call, String domain) {
        metrics.dnsStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> list) {
        metrics.dnsEndMs = SystemClock.elapsedRealtime();
        // For example, dnsStart at 1000 ms and dnsEnd at 1042 ms give a DNS duration of 42 ms.
        metrics.dnsDurationMs = metrics.dnsEndMs - metrics.dnsStartMs;
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        metrics.connectStartMs = SystemClock.elapsedRealtime();
        // The address is recorded only when it is resolved. If not, requestHeadersEnd later tries
        // to fill it from the call's connection.
        if (inetSocketAddress != null && inetSocketAddress.getAddress() != null) {
            metrics.remoteAddress = inetSocketAddress.getAddress().getHostAddress();
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        metrics.secureStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        metrics.secureEndMs = SystemClock.elapsedRealtime();
        // Measured from secureStartMs, set by secureConnectStart, not from connectStartMs.
        metrics.secureDurationMs = metrics.secureEndMs - metrics.secureStartMs;
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
                   Proxy proxy, Protocol protocol) {
        metrics.connectEndMs = SystemClock.elapsedRealtime();
        // TLS events fall between connectStart and connectEnd, so this duration includes the
        // secure handshake that secureDurationMs measures on its own.
        metrics.connectDurationMs = metrics.connectEndMs - metrics.connectStartMs;
        metrics.protocol = HeaderUtils.protocolName(protocol);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress,
                      Proxy proxy, Protocol protocol, IOException ioe) {
        // A failed attempt is timed like a successful one. When there are several attempts, the
        // last attempt's values remain.
        metrics.connectEndMs = SystemClock.elapsedRealtime();
        metrics.connectDurationMs = metrics.connectEndMs - metrics.connectStartMs;
        metrics.protocol = HeaderUtils.protocolName(protocol);
        // error codes for a connect timeout and a refused connection
        if (ioe instanceof SocketTimeoutException) {
            metrics.errorCode = 71;
        } else if (ioe instanceof ConnectException) {
            // 5 is the same tag that ErrorClassifier gives a ConnectException.
            metrics.errorCode = 5;
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        metrics.requestStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        // Needed when no connect event recorded an address, for example when the call reuses a
        // pooled connection and no connect events fire.
        if (metrics.remoteAddress == null) {
            metrics.remoteAddress = resolveHost(call);
        }
        // A protocol already captured by connect success or failure is kept.
        if (metrics.protocol == null && Internal.instance.streamAllocation(call) != null && Internal.instance.streamAllocation(call).connection() != null) {
            // Internal.instance is OkHttp's internal hook for reaching the call's stream
            // allocation. Each link in the chain is null-checked before the protocol is read.
            Protocol protocol = Internal.instance.streamAllocation(call).connection().protocol();
            metrics.protocol = HeaderUtils.protocolName(protocol);
        }
        metrics.requestEndMs = SystemClock.elapsedRealtime();
        metrics.requestDurationMs = metrics.requestEndMs - metrics.requestStartMs;
        // These values come from the request actually sent, so host and scheme reflect it rather
        // than the URL parsed in callStart.
        metrics.method = request.method();
        metrics.host = request.url().host();
        metrics.scheme = request.url().scheme();
        metrics.connectionHeader = request.header("Connection");
    }

    @Override
    public void requestBodyStart(Call call) {
        metrics.requestBodyStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        metrics.requestBodyEndMs = SystemClock.elapsedRealtime();
        metrics.requestBodyDurationMs = metrics.requestBodyEndMs - metrics.requestBodyStartMs;
        metrics.requestBodyBytes = byteCount;
    }

    @Override
    public void responseHeadersStart(Call call) {
        metrics.responseHeadersStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        metrics.responseHeadersEndMs = SystemClock.elapsedRealtime();
        metrics.responseHeadersDurationMs = metrics.responseHeadersEndMs - metrics.responseHeadersStartMs;
        metrics.responseCode = response.code();
        metrics.contentEncoding = response.header("content-encoding");
        // The wait is measured from the end of the request body when one was recorded, otherwise
        // from the end of the headers. For example, a body end of 2100 ms and a response-headers
        // end of 2350 ms give 250 ms.
        if (metrics.requestBodyEndMs != 0) {
            metrics.responseWaitMs = metrics.responseHeadersEndMs - metrics.requestBodyEndMs;
        } else {
            metrics.responseWaitMs = metrics.responseHeadersEndMs - metrics.requestEndMs;
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        metrics.responseBodyStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        // byteCount is the count OkHttp reports as read from the response body.
        metrics.responseBodyBytes = byteCount;
        metrics.responseBodyEndMs = SystemClock.elapsedRealtime();
        metrics.responseBodyDurationMs = metrics.responseBodyEndMs - metrics.responseBodyStartMs;
    }

    @Override
    public void callEnd(Call call) {
        // Success path. callFailed sets the same end fields on failure.
        metrics.callEndMs = SystemClock.elapsedRealtime();
        metrics.totalDurationMs = metrics.callEndMs - metrics.callStartMs;
    }

    @Override
    public void callFailed(Call call, IOException exception) {
        // A failed call's total is still measured from callStart, and the exception is kept with
        // the statistics.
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
    public void followUpRequest(Request request) {
        String url = request.url().toString();
        DebugLog.print("FOLLOW_UP url = " + url);
        // The array is created on the first follow-up only, so followUp stays null when there are
        // none.
        if (metrics.followUp == null) {
            metrics.followUp = new JSONArray();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("url", url);
            // This is wall-clock time, unlike the elapsedRealtime values elsewhere, so it cannot
            // be subtracted from them.
            object.put("timestamp", System.currentTimeMillis());
            metrics.followUp.put(object);
        } catch (JSONException e) {
            // On a JSON error the entry is skipped and only a stack trace is printed.
            e.printStackTrace();
        }
    }

    private String resolveHost(Call call) {
        String hostname = null;
        // Returns the IP text of the connection route's socket address. It returns null when the
        // stream allocation, connection, route or address is missing.
        if (Internal.instance.streamAllocation(call) != null && Internal.instance.streamAllocation(call).connection() != null && Internal.instance.streamAllocation(call).connection().route() != null) {
            InetSocketAddress remote = Internal.instance.streamAllocation(call).connection().route().socketAddress();
            if (remote != null && remote.getAddress() != null) {
                hostname = remote.getAddress().getHostAddress();
            }
        }
        return hostname;
    }

    public HttpStatistics getMetrics() {
        // Returns the object itself, not a copy, so later events keep changing it.
        return metrics;
    }
}
