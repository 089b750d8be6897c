/*
 * Sends either a daily report or a dfp request to the configured server, with the static
 * requesting flag letting only one run at a time. requestDfp claims the flag under a class lock
 * and loads cloud config. It then applies either a percentage gate and once-a-day check, or a
 * retry-count and interval limit, before dispatching. The flag is cleared on each early return
 * and, once a request is sent, by its response callback. Failures reach the caller through
 * notifyFailure.
 */
package fingerprint.request;

import android.content.Context;

import app.fingerprint.device.LocalFingerprint;
import fingerprint.CollectionJoiner;
import fingerprint.cloud.CloudManager;
import fingerprint.cloud.DfpRetryCallback;
import fingerprint.cloud.FingerPrintHttp;
import fingerprint.cloud.NullCallbackAdapter;
import fingerprint.model.DfpResult;
import fingerprint.url.UrlConfig;

import com.velreren.Protect;
import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.util.Map;
import java.util.Random;

public class DfpRequester {

    /**
     * Read without the lock as a fast check in requestDfp; cleared by the early returns and by the
     * response callbacks.
     */
    public static volatile Boolean requesting = false;

    public static int requestCount = 0;

    public static long lastRequestTime = 0;

    /**
     * Marks today as reported before sending, then posts the collected parameters to the report
     * endpoint; on success the caller receives null rather than a dfp.
     */
    public final void requestDailyReport(Context context, Callback<String> callback) {
        FpDebugLog.log("调用 requestDailyReport");
        FingerPrintHttp.ResultCallback2<DfpResult> resultCallback = new FingerPrintHttp.ResultCallback2<DfpResult>() {
            @Override
            public void onSuccess(DfpResult dfpResult) {
                // 重置请求信息
                requesting = false;
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                requesting = false;
                notifyFailure(callback, errMsg);
            }
        };
        LocalFingerprint.markDailyReported(context);
        FingerPrintHttp.envInfo = null;
        Map<String, Object> httpParams = FingerPrintHttp.buildHttpParams(context, false, false);
        CollectionJoiner.request("https://" + UrlConfig.environment.getServerUrl() + "/security/dfp/report",
                httpParams, new NullCallbackAdapter(resultCallback));
    }

    public void requestDfp(Context context, Callback<String> callback, boolean dailyReport) {
        // Lock-free check to fail fast; it is repeated inside the lock because another thread may
        // claim the flag between the two checks.
        if (requesting) {
            notifyFailure(callback, "正在请求中... 请勿重复请求");
            return;
        }
        synchronized (DfpRequester.class) {
            if (requesting) {
                notifyFailure(callback, "正在请求中... 请勿重复请求");
                return;
            }
            requesting = true;
            CloudManager.requestConfig();
            long currentTimeMillis = System.currentTimeMillis();
            if (dailyReport) {
                // The config value works as a percentage: with a switch of 30 and nextInt(100)
                // drawing 0 to 99, the report goes ahead when the draw is 30 or less, 31 times in
                // 100; without config it never goes ahead.
                int dailyReportSwitch = CloudManager.dfpConfig == null ? 0
                        : CloudManager.dfpConfig.getDaily_report_switch() < new Random().nextInt(100) ? 0 : 1;
                if (dailyReportSwitch == 0) {
                    // A skipped report still counts as done for today, and these returns do not
                    // call the callback.
                    LocalFingerprint.markDailyReported(context);
                    requesting = false;
                    return;
                }
                if (LocalFingerprint.isDailyReportedToday(context)) {
                    requesting = false;
                    return;
                }
            } else {
                // requestCount is checked before it is incremented, so with the default limit of 3
                // the counts 0 through 3 pass and the fifth request is refused.
                if (requestCount > (CloudManager.dfpConfig == null ? 3 : CloudManager.dfpConfig.getRequest_retry_limit())) {
                    requesting = false;
                    notifyFailure(callback, "请求次数过多，请稍后再试");
                    return;
                }
                // The interval from config is in seconds, so 300 becomes 300000 ms; without config
                // it is 600000 ms, ten minutes.
                long step = CloudManager.dfpConfig == null ? 600000 : CloudManager.dfpConfig.getRequest_retry_interval() * 1000;
                if (lastRequestTime + step > currentTimeMillis) {
                    requesting = false;
                    notifyFailure(callback, "请求间隔过短，请稍后再试");
                    return;
                }
                requestCount++;
                lastRequestTime = currentTimeMillis;
            }
            String retFromNative;
            // Failures from the native call are only logged, so the request still goes out.
            try {
                FpDebugLog.log("初始化native云配");
                retFromNative = Protect.getDFInterface6(CloudManager.configBytes);
                FpDebugLog.log("Finger:RequestDFP---->", "retFromNative: " + retFromNative);
            } catch (Throwable e) {
                FpDebugLog.log(e.getMessage());
            }
            if (dailyReport) {
                requestDailyReport(context, callback);
            } else {
                FpDebugLog.log("调用 requestDFP");
                DfpSaveCallback dfpSaveCallback = new DfpSaveCallback(this, context, callback);
                LocalFingerprint.markDailyReported(context);
                FingerPrintHttp.envInfo = null;
                CollectionJoiner.request(UrlConfig.buildSignUrl(UrlConfig.environment.getServerUrl()),
                        FingerPrintHttp.buildHttpParams(context, false, false),
                        new DfpRetryCallback(dfpSaveCallback, false, context, false, 0));
            }
        }
    }

    /**
     * Falls back to the debug log when no callback is given.
     */
    public final void notifyFailure(Callback<String> callback, String errMsg) {
        if (callback != null) {
            callback.onFailed(errMsg);
            return;
        }
        FpDebugLog.log(errMsg);
    }

}
