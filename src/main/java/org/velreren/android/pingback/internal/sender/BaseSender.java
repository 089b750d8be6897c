package org.velreren.android.pingback.internal.sender;

import java.util.List;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.PingbackProperties;
import org.velreren.android.pingback.internal.log.PingbackLog;

abstract class BaseSender {
    private static volatile String userAgent;

    /**
     * The user agent is built once and shared by every sender; the volatile field and the second
     * null check under the class lock keep two first senders from building it at once.
     */
    BaseSender() {
        if (userAgent == null) {
            synchronized (BaseSender.class) {
                if (userAgent == null) {
                    userAgent = "pingback sdk v" + PingbackProperties.getVersionName();
                }
            }
        }
    }

    <T> com.velreren.a.a.a_2.a_3<T> newRequest() {
        return new com.velreren.a.a.a_2.a_3<T>()
                .a("User-Agent", userAgent);
    }

    abstract void send(PingbackSendCallback callback);

    void handleResponse(List<Pingback> pingbacks, com.velreren.a.a.b_2<Object> response, PingbackSendCallback callback) {
        // With a null response the callback is never called, so these pingbacks get neither
        // success nor failure.
        if (response == null) {
            PingbackLog.error("PingbackManager.Sender", "Null response, Dropping pingback. Have you initialized Network library?");
            return;
        }
        // Without a callback the failure logging below is skipped too.
        if (callback == null) {
            return;
        }
        if (response.b()) {
            callback.onSuccess(pingbacks);
        } else {
            Exception ex = response.a();
            callback.onFailure(pingbacks, ex);
            if (PingbackLog.isLocalEnabled()) {
                PingbackLog.warn("PingbackManager.Sender", "Failed: ", pingbacks.size(), " ", pingbacks);
            }
            if (ex != null) PingbackLog.verbose("PingbackManager.Sender", ex);
        }
    }
}
