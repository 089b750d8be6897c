/*
 * Builds one QoS pingback from a QosData snapshot and passes it to the pingback builder as an
 * instant POST. The counters come from the QosData fields. Identity fields come from the
 * PingbackContext and from DeviceIdFacade, and the package name is cached after the first lookup.
 */
package org.velreren.android.pingback.internal.qos;

import android.text.TextUtils;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.context.PingbackContextHolder;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.video.DeviceIdFacade;

class QosPingback {
    private static String sPackageName;
    private QosPingback() {
    }

    /**
     * Called only after sendQosPingback has checked for a non-null Android context. The name is
     * cached once it is non-empty, so later calls skip the context lookup.
     */
    private static String getPackageName() {
        if (TextUtils.isEmpty(sPackageName)) {
            sPackageName = PingbackContextHolder.getContext()
                    .getPackageName();
        }

        return sPackageName;
    }

    public static void sendQosPingback(QosData qos) {
        // The package name and both device id lookups need the Android context, so without it
        // nothing is built.
        if (PingbackContextHolder.getContext() == null) {
            PingbackLog.e("ERROR", "PingbackContextHolder has a NULL Context");
            return;
        }
        // This PingbackContext supplies the user and client fields and is separate from the
        // Android Context in PingbackContextHolder.
        PingbackContext context = PingbackManager.getPingbackContext();
        // One timestamp string is reused for rn and stime, so the two always match.
        String timeStampStr = String.valueOf(System.currentTimeMillis());

        // Default params are turned off, so the request carries the params listed here; the chain
        // ends with applyParams.
        Pingback.instantPingback()
                .initUrl("http://pingback.example/qos")
                .usePostMethod()
                .setAddDefaultParams(false)
                .addParam("u", context.getQiyiId())
                .addParam("pu", context.getUid())
                .addParam("rn", timeStampStr)
                .addParam("p1", "7_72_722")
                .addParam("pkg_p1", context.getP1())
                .addParam("v", context.getClientVersion())
                .addParam("dfp", context.getDfp())
                .addParam("de", context.getSid())
                .addParam("stime", timeStampStr)
                .addParam("ct", "pbsdkmtris")
                .addParam("t", "11")
                .addParam("iqid", DeviceIdFacade.getIqid(PingbackContextHolder.getContext()))
                .addParam("biqid", DeviceIdFacade.getDeviceId(PingbackContextHolder.getContext()))
                .addParam("pkg_name", getPackageName())
                .addParam("start_time", String.valueOf(qos.getStartTime()))
                .addParam("end_time", String.valueOf(qos.getEndTime()))
                .addParam("total", String.valueOf(qos.total))
                .addParam("instant", String.valueOf(qos.instant))
                .addParam("delay", String.valueOf(qos.delay))
                .addParam("handled", String.valueOf(qos.handled))
                .addParam("send", String.valueOf(qos.send))
                .addParam("request", String.valueOf(qos.request))
                .addParam("success", String.valueOf(qos.success))
                .addParam("fail", String.valueOf(qos.fail))
                .addParam("retry", String.valueOf(qos.retry))
                .addParam("discard", String.valueOf(qos.discard))
                .applyParams();
    }
}
