/*
 * Handles the response of a dfp sign request and re-sends once on a transport error. onSuccess
 * reports a DfpResult only when the parsed code is 0 and a dfp value is present. Otherwise it
 * reports the raw response as a failure and pings back the server error code. onError pings back
 * the HTTP error and, unless this callback is final, picks a random host from CloudManager's sign
 * IP list. It then re-sends the request with a new callback marked final.
 */
package fingerprint.cloud;

import android.content.Context;

import fingerprint.CollectionJoiner;

import com.google.gson.Gson;
import com.velreren.security.fingerprint.network.DfpBean;
import com.velreren.security.fingerprint.pingback.FingerPrintPingBackManager;

import fingerprint.model.DfpResult;
import fingerprint.url.UrlConfig;

import java.util.List;
import java.util.Map;
import java.util.Random;

public final class DfpRetryCallback implements RequestListener {
    public final FingerPrintHttp.ResultCallback2 callback;
    /**
     * When true, an error goes straight to the caller and no further request is made.
     */
    public final boolean isFinal;
    public final Context context;
    public final boolean reportOnly;
    /**
     * Count of earlier retries. The retry path increments it and gives up when the result exceeds
     * 2.
     */
    public final int retryCount;

    public DfpRetryCallback(FingerPrintHttp.ResultCallback2 callback, boolean isFinal, Context context, boolean reportOnly, int retryCount) {
        this.callback = callback;
        this.isFinal = isFinal;
        this.context = context;
        this.reportOnly = reportOnly;
        this.retryCount = retryCount;
    }

    @Override
    public void onSuccess(String response) {
        Gson gson = new Gson();
        DfpBean dfpBean = gson.fromJson(response, DfpBean.class);
        if (dfpBean == null) {
            // An unparseable-to-null body is reported as is, with no pingback.
            callback.onFailure(response);
            return;
        }
        if (dfpBean.getCode() == 0 && dfpBean.getResult() != null && dfpBean.getResult().getDfp() != null) {
            // smid is read only in SHUMEI mode when extend is present and is empty everywhere else.
            String smid = UrlConfig.isShumei() && dfpBean.getResult().getExtend() != null
                    ? dfpBean.getResult().getExtend().getSmid() : "";
            callback.onSuccess(
                    new DfpResult(dfpBean.getResult().getDfp(), String.valueOf(dfpBean.getResult().getExpireAt()),
                            String.valueOf(dfpBean.getResult().getTtl()), smid));
        } else {
            callback.onFailure(response);
            FingerPrintPingBackManager.sendWithServerLogicError(dfpBean.getErrorCode());
        }

    }

    @Override
    public void onError(int code, String message) {
        FingerPrintPingBackManager.sendWithHttpError(code, message);
        if (isFinal) {
            callback.onFailure(message);
        } else {
            List<String> ipsList = null;
            if (CloudManager.dfpConfig != null) {
                ipsList = CloudManager.dfpConfig.getIpsList();
            }
            String url = null;
            if (ipsList != null && ipsList.size() != 0) {
                // nextInt(size) picks an index from 0 to size-1, so each listed IP is equally
                // likely.
                url = UrlConfig.buildSignUrl(ipsList.get(new Random().nextInt(ipsList.size())));
            }
            if (url == null) {
                callback.onFailure("REQUEST_IP_LIST_NULL");
            } else {
                Context context = this.context;
                boolean reportOnly = this.reportOnly;
                FingerPrintHttp.ResultCallback2 callback = this.callback;
                int retryCount = this.retryCount + 1;
                // Parameters are rebuilt for the new request instead of reusing the first
                // request's.
                Map<String, Object> params = FingerPrintHttp.buildHttpParams(context, reportOnly, true);
                // From a first attempt with retryCount 0 the new value is 1, so one retry is sent.
                // Its callback is final, so it never reaches this branch again.
                if (retryCount > 2) {
                    callback.onFailure("REQUEST_REACH_MAX_LIMIT");
                } else {
                    CollectionJoiner.request(url, params, new DfpRetryCallback(callback, true, context, reportOnly, retryCount));
                }
            }
        }
    }

}
