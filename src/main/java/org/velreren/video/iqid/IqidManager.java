/*
 * Fetches a device identifier from a remote service and keeps it in IqidStore. fetchIqid moves
 * work off the main thread, and the synchronized fetchIqidSync skips the call while the stored
 * interval has not passed. requestIqid posts common URL parameters and an encrypted device-info
 * body through UrlConnectionTask and saves A00000 results. Building the body records whether the
 * OAID was empty; if so, a RetryCallback is kept so that a later retryIfNeeded repeats the request
 * once.
 */
package org.velreren.video.iqid;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.video.DeviceIdProvider;
import org.velreren.video.crypto.AesCodec;
import org.velreren.video.device.model.DeviceInfo2;
import org.velreren.video.device.collect.DeviceInfoCollector;
import org.velreren.video.device.helper.CommonParams;
import org.velreren.video.device.helper.IqidStore;
import org.velreren.video.iqid.urlconnection.UrlConnectionTask;
import org.velreren.video.util.report.ErrorReporter;

public class IqidManager {

    /**
     * Loading the holder class gives a lazy instance, created once on the first getInstance call.
     */
    private static class SingletonHolder {
        private static IqidManager instance = new IqidManager();
    }

    private IqidManager() {
    }

    public static IqidManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Written by buildBody on each request and read afterwards by fetchIqidSync and by the retry.
     */
    private volatile boolean oaidEmpty = false;
    private volatile RetryCallback retryCallback;
    private BaseHttpTask httpTask = new UrlConnectionTask();
    /**
     * Falls back to a one-thread pool, so fetches queued from the main thread run one at a time.
     */
    private Executor executor = ExecutorHolder.getExecutor() != null ? ExecutorHolder.getExecutor()
            : Executors.newFixedThreadPool(1);

    private void setRetryCallback(RetryCallback retryCallback) {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("QyContext_IQID", "setRetryCallback:", retryCallback);
        }
        this.retryCallback = retryCallback;
    }

    /**
     * Runs the pending retry at most once, because the callback is cleared after it runs.
     * Synchronization keeps it from overlapping fetchIqidSync.
     */
    public synchronized void retryIfNeeded() {
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("QyContext_IQID", "OaidCallback, retryIfNeed:", retryCallback != null);
        }
        if (retryCallback != null) {
            retryCallback.retry();
            retryCallback = null;
        }
    }

    /**
     * 拉取iqid.
     *
     * @param context 上下文
     * @param force   这里需要传入一个true,起到一个提示作用，否则执行不是预期情况。
     */
    public void fetchIqid(final Context context, boolean force) {
        if (!force) {
            Log.e("QyContext_IQID", "fetchIqid not allow");
            return;
        }
        // On the main thread the call is queued; on any other thread it runs and blocks in the
        // caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Executor executor = this.executor;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetchIqidSync(context);
                }
            });
        } else {
            fetchIqidSync(context);
        }
    }

    private synchronized void fetchIqidSync(final Context context) {
        final long lastFetchTime = IqidStore.getLastFetchTime(context);
        final int secInterval = IqidStore.getFetchIqidSecInterval(context);
        final boolean needRefresh = IqidStore.isFetchNeedRefresh(context);
        boolean isRequest = true;
        // Zero means there was no earlier fetch, so a request goes out. Example: with secInterval
        // 3600 and a last fetch 600 s ago, 600000 < 3600000 ms, so the call is skipped unless the
        // refresh flag is set.
        if (lastFetchTime > 0) {
            long interval = Math.abs(System.currentTimeMillis() - lastFetchTime);
            if (interval < (secInterval * 1000L) && !needRefresh) {
                isRequest = false;
            }
        }
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("QyContext_IQID", "fetchIqidSync#isNeedRefreshQyid:", needRefresh, " isRequest:",
                    isRequest, " secInterval:", secInterval);
        }
        if (isRequest) {
            requestIqid(context, secInterval);
            if (!oaidEmpty) {
                DebugLog.error("QyContext_IQID", "fetchIqidSync, has get OAID");
            } else {
                // request again once the OAID becomes available
                setRetryCallback(new RetryCallback() {
                    @Override
                    public void retry() {
                        if (DebugLog.isDebug()) {
                            DebugLog.infoArgs("QyContext_IQID", "fetchIqidSync#Retry, mIsOAIDEmpty:", oaidEmpty);
                        }
                        // The retry clears itself before requesting and installs no new one, so it
                        // runs at most once.
                        if (oaidEmpty) {
                            oaidEmpty = false;
                            setRetryCallback(null);
                            requestIqid(context, secInterval);
                            ErrorReporter.report(new IOException("IQID-RETRY"), "IQID-RETRY", null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs synchronously, since a null callback makes execute return the Response. The request has
     * no parser, so the body text is parsed here; success needs a 2xx status, a non-empty body,
     * code A00000 and a data object.
     */
    private void requestIqid(final Context context, int secInterval) {
        final String url = buildUrl(context);
        final String body = buildBody(context);
        Request<JSONObject> request = new Request.Builder<JSONObject>()
                .setUrl(url)
                .setMethod(Request.HttpMethod.POST)
                .setBody("application/json", "utf-8", body)
                .build();
        Response<JSONObject> response = (Response<JSONObject>) httpTask.execute(request, null);
        if (response.isSuccess() && !TextUtils.isEmpty(response.body)) {
            try {
                JSONObject oj = new JSONObject(response.body);
                String code = oj.optString("code");
                JSONObject ojIq = oj.optJSONObject("data");
                if (DebugLog.isDebug()) {
                    DebugLog.infoArgs("QyContext_IQID", "response:", oj);
                }
                if ("A00000".equals(code) && ojIq != null) {
                    String iqid = ojIq.optString("iqid");
                    // Missing fields fall back to the interval already in use and to refresh 0.
                    int sec = ojIq.optInt("secInterval", secInterval);
                    int refresh = ojIq.optInt("refresh", 0);
                    saveIqidResult(context, iqid, sec, refresh);
                } else {
                    onError(new IOException("illegal code from interface, code: " + code));
                }
            } catch (JSONException e) {
                onError(e);
            }
        } else {
            onError(response.error);
        }
    }

    /**
     * Fetch time and refresh flag are always written, but an empty iqid keeps the old one and a
     * secInterval of 0 or less keeps the old interval.
     */
    private void saveIqidResult(Context context, String iqid, int secInterval, int refresh) {
        if (!TextUtils.isEmpty(iqid)) {
            IqidStore.setCloudIqid(context, iqid);
        }
        if (secInterval > 0) {
            IqidStore.setFetchIqidSecInterval(context, secInterval);
        }
        IqidStore.setLastFetchTime(context, System.currentTimeMillis());
        IqidStore.setFetchNeedRefresh(context, refresh);
        // An empty iqid or a negative interval is reported; an interval of 0 is neither stored nor
        // reported.
        if (TextUtils.isEmpty(iqid) || secInterval < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("iqid-response:");
            sb.append("iqid=");
            sb.append(iqid);
            sb.append(";").append("secInterval=").append(secInterval);
            ErrorReporter.report(new IOException(sb.toString()), "IQID-fetchIqid-error2", null);
            Log.e("QyContext_IQID", sb.toString());
        }
        DeviceIdProvider.clearIqid(context);
    }

    private void onError(Throwable e) {
        Log.e("QyContext_IQID", e.getMessage(), e);
        ErrorReporter.report(e, "IQID-fetchIqid-error1", null);
    }

    private String buildUrl(Context context) {
        // The base URL can be overridden with the velreren.iqid.url system property.
        StringBuilder sb = new StringBuilder(System.getProperty("velreren.iqid.url", "https://api.example/iqid_service/fetchIqid") + "?");
        boolean isFirst = true;
        // gps is dropped from the parameters, and the rest join as key=value with & in map order.
        // For example, {a=1, b=2} gives ...?a=1&b=2, and an empty map leaves a trailing ?.
        Map<String, String> commonParams = CommonParams.getCommonParams(context);
        if (commonParams.containsKey("gps")) {
            commonParams.remove("gps");
        }
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            if (!isFirst) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            isFirst = false;
        }
        return sb.toString();
    }

    private String buildBody(Context context) {
        DeviceInfo2 info = DeviceInfoCollector.collect(context);
        // fetchIqidSync relies on this side effect: it records whether the collected OAID is empty
        // before the body is encrypted.
        this.oaidEmpty = TextUtils.isEmpty(info.oaid);
        if (DebugLog.isDebug()) {
            DebugLog.infoArgs("QyContext_IQID", "getBody#mIsOAIDEmpty:", oaidEmpty);
        }
        // The body is the device info's toString text passed through AesCodec.encryptBase64.
        return AesCodec.encryptBase64(info.toString());
    }

    /**
     * Deferred re-request that fetchIqidSync stores when the OAID was empty.
     */
    public interface RetryCallback {
        void retry();
    }
}
