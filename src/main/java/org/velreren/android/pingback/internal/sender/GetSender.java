/*
 * Sends one pingback as an HTTP GET. Its URL gets an rn query value made of the session id and
 * current time unless it already has one. Every param is then appended as an encoded query pair,
 * the request runs once without retry, and the result goes to handleResponse.
 */
package org.velreren.android.pingback.internal.sender;

import java.util.Collections;
import java.util.Map;

import org.velreren.network.Request;
import org.velreren.network.Response;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.device.DeviceInfo2;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.utils.StringUtils;

class GetSender extends BaseSender {
    private Pingback pingback;

    GetSender(Pingback pingback) {
        this.pingback = pingback;
    }

    @Override
    void send(PingbackSendCallback callback) {
        String url = pingback.getUrl();
        // An empty URL returns without a request or any callback.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // A URL already containing the text "rn=" is left as is; otherwise rn goes after ? or &,
        // depending on whether a query already exists.
        if (!url.contains("rn=")) {
            String rn = DeviceInfo2.getSessionId() + "_" + System.currentTimeMillis();
            if (url.contains("?")) {
                url += "&rn=" + rn;
            } else {
                url += "?rn=" + rn;
            }
        }
        QosMonitor.getInstance().onRequest(pingback);
        // Each param is added to the query encoded with StringUtils.encode, unlike POST, which
        // encodes only values holding & or +.
        StringBuilder query = new StringBuilder(url);
        for (Map.Entry<String, String> entry : pingback.getParams().entrySet()) {
            query.append('&').append(entry.getKey()).append('=').append(StringUtils.encode(entry.getValue()));
        }
        Request<Object> request = this.<Object>newRequest().setMethod(Request.Method.GET).setUrl(query.toString())
                .setRetryEnabled(false)
                .build(Object.class);
        Response<Object> response = request.execute();
        handleResponse(Collections.singletonList(pingback), response, callback);
    }
}
