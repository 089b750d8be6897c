/*
 * Builds and sends one QoS report pingback per merged stats record. report creates a delayed POST
 * pingback to the configured host's /qos path with default parameters turned off. fillCommonParams
 * therefore supplies the shared fields before report adds the per-record counters. The package
 * name is looked up from the application context and cached in a static field.
 */
package org.velreren.android.pingback.internal.qos;

import android.content.Context;
import android.text.TextUtils;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackManager2;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.android.pingback.internal.PingbackProperties;
import org.velreren.android.pingback.internal.log.PingbackLog;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.device.DeviceInfo2;
import org.velreren.video.DeviceIdProvider;

class QosReporter {
    /**
     * Cached after the first lookup that finds a context.
     */
    private static String packageName;

    private static String resolvePackageName() {
        if (TextUtils.isEmpty(packageName)) {
            Context context = ContextHolder.getContext();
            if (context == null) {
                // "NA" is returned without caching, so a later call looks again once a context
                // exists.
                return "NA";
            }
            packageName = context.getPackageName();
        }
        return packageName;
    }

    private static void fillCommonParams(Pingback p) {
        // One timestamp feeds both rn and stime, so the two always match.
        String rn = String.valueOf(System.currentTimeMillis());
        p.addParam("rn", rn)
                .addParam("p1", "7_72_722")
                .addParam("stime", rn)
                .addParam("ct", "pbsdkmtris")
                .addParam("t", "11");
        Context ctx = ContextHolder.getContext();
        // With no context or no delegate, only the fixed parameters above are sent and the
        // delegate and device fields are left out.
        if (ctx == null) {
            PingbackLog.error("ERROR",
                    "PingbackContextHolder has a NULL Context");
            return;
        }
        PingbackContext delegate = PingbackManager2.getDefaultParameterDelegate();
        if (delegate == null) {
            PingbackLog.error("ERROR", "ParameterDelegate is Null");
            return;
        }
        p.addParam("pkg_p1", delegate.getSourceTag())
                .addParam("v", delegate.getAppVersion())
                .addParam("dfp", delegate.getExtraInfo())
                .addParam("de", delegate.getDeviceId())
                .addParam("pu", delegate.getUserId())
                .addParam("u", delegate.getClientId())
                .addParam("model", DeviceInfo2.getDeviceModel())
                .addParam("osv", DeviceInfo2.getOsVersion())
                .addParam("ntwk", PingbackNetworkUtils.getNetworkType(ctx))
                .addParam("iqid", DeviceIdProvider.getIqid(ctx))
                .addParam("biqid", DeviceIdProvider.getDeviceIdCompat(ctx));
    }

    static void report(QosStats stats) {
        // Delayed by 5000 ms and sent without default parameters, because fillCommonParams adds
        // its own set.
        Pingback p = Pingback
                .obtainDelayed(5000)
                .setUrl(PingbackManager2.getHost() + "/qos")
                .setPostMethod()
                .setAddDefaultParams(false);
        fillCommonParams(p);
        // Each counter is sent as a decimal string; o_size carries sampleTime and c_size carries
        // sampleSize.
        p.addParam("pkg_name", resolvePackageName())
                .addParam("start_time", String.valueOf(stats.getStartTime()))
                .addParam("end_time", String.valueOf(stats.getEndTime()))
                .addParam("category", stats.category)
                .addParam("total", String.valueOf(stats.total))
                .addParam("instant", String.valueOf(stats.instant))
                .addParam("delay", String.valueOf(stats.delay))
                .addParam("handled", String.valueOf(stats.handled))
                .addParam("send", String.valueOf(stats.send))
                .addParam("request", String.valueOf(stats.request))
                .addParam("success", String.valueOf(stats.success))
                .addParam("fail", String.valueOf(stats.fail))
                .addParam("retry", String.valueOf(stats.retry))
                .addParam("init_cnt", String.valueOf(stats.initCount))
                .addParam("req_success", String.valueOf(stats.reqSuccess))
                .addParam("req_fail", String.valueOf(stats.reqFail))
                .addParam("discard", String.valueOf(stats.discard))
                .addParam("cm_time", String.valueOf(stats.cmTime))
                .addParam("cm_ratio", String.valueOf(stats.cmRatio))
                .addParam("c_time", String.valueOf(stats.cTime))
                .addParam("o_size", String.valueOf(stats.sampleTime))
                .addParam("c_size", String.valueOf(stats.sampleSize))
                .addParam("aas_time", String.valueOf(stats.aasTime))
                .addParam("aas_time_r", String.valueOf(stats.aasTimeRatio))
                .addParam("sdk_v", PingbackProperties.getSdkVersion())
                .send();
    }
}
