package org.velreren.android.pingback.internal.sender;

import java.util.Collections;
import java.util.Map;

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
        // With an empty url nothing is sent and the callback is not called.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // rn is added only when the url has none. "?" or "&" is chosen by whether the url already
        // has a query.
        if (!url.contains("rn=")) {
            String rn = DeviceInfo2.getSerialNumber() + "_" + System.currentTimeMillis();
            if (url.contains("?")) {
                url += "&rn=" + rn;
            } else {
                url += "?rn=" + rn;
            }
        }
        QosMonitor.getInstance().onPingbackDropped(pingback);
        com.velreren.a.a.a_2.a_3 request = this.<Object>newRequest().a(com.velreren.a.a.a_2.b_2.GET).a(url).a(false)
                .b(pingback.isNeedsCommonParams())
                .a(Object.class);
        // Each param is added encoded with StringUtils.encode, unlike POST, which encodes only
        // values holding & or +.
        for (Map.Entry<String, String> entry : pingback.getParams().entrySet()) {
            request.b(entry.getKey(), StringUtils.encode(entry.getValue()));
        }
        com.velreren.a.a.b_2<Object> response = request.b().a();
        handleResponse(Collections.singletonList(pingback), response, callback);
    }
}
