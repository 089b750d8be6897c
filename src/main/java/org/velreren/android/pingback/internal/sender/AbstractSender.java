/*
 * Base class for the senders that deliver pingbacks. Subclasses implement send and pass the
 * network result through handleResponse, which hands the same pingback list to either onSuccess or
 * onFailure of the given callback.
 */
package org.velreren.android.pingback.internal.sender;

import com.velreren.b.a.b_2;

import java.util.List;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.logger.PingbackLog;

abstract class AbstractSender {
    protected static final String TAG = "PingbackManager.Sender";

    void handleResponse(List<Pingback> params, b_2<Object> response, SenderCallback callback) {
        if (response == null) {
            PingbackLog.e(TAG, "Null response, Dropping pingback. Have you initialized Network library?");
            return;
        }

        // A null callback returns here, before the failure log below, so failures go unlogged when
        // no callback is given.
        if (callback == null) {
            return;
        }

        if (response.b()) {
            callback.onSuccess(params);
        } else {
            Exception ex = response.a();
            callback.onFailure(params, ex);
            PingbackLog.w(TAG, "Failed: ", params.size(), " ", params);
            if (ex != null) {
                PingbackLog.w(TAG, ex);
            }
        }
    }

    abstract void send(SenderCallback callback);
}
