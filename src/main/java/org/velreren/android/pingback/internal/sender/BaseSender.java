/*
 * Base for the pingback senders. Subclasses get a request builder from newRequest, which carries a
 * shared User-Agent header, run the request, and pass the outcome to handleResponse, which maps it
 * onto the callback. The User-Agent string is built once per process, on the first construction of
 * any sender.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.PingbackProperties;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.network.Request;
import org.velreren.network.Response;

abstract class BaseSender {
    /**
     * Volatile so the double-checked lock in the constructor publishes the string to all threads;
     * it is set once and afterwards only read.
     */
    private static volatile String userAgent;

    BaseSender() {
        if (userAgent == null) {
            synchronized (BaseSender.class) {
                if (userAgent == null) {
                    userAgent = "pingback sdk v" + PingbackProperties.getVersionName();
                }
            }
        }
    }

    <T> Request.Builder<T> newRequest() {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("User-Agent", userAgent);
        return new Request.Builder<T>()
                .setHeaders(headers);
    }

    abstract void send(PingbackSendCallback callback);

    /**
     * A null response is logged and neither callback method runs. On success the whole list goes
     * to onSuccess; on failure it goes to onFailure with the response error, which may be null.
     */
    void handleResponse(List<Pingback> pingbacks, Response<Object> response, PingbackSendCallback callback) {
        if (response == null) {
            PingbackLog.error("PingbackManager.Sender", "Null response, Dropping pingback. Have you initialized Network library?");
            return;
        }
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(pingbacks);
        } else {
            Exception ex = response.error;
            callback.onFailure(pingbacks, ex);
            if (PingbackLog.isLocalEnabled()) {
                PingbackLog.warn("PingbackManager.Sender", "Failed: ", pingbacks.size(), " ", pingbacks);
            }
            if (ex != null) PingbackLog.verbose("PingbackManager.Sender", ex);
        }
    }
}
