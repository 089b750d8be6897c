/*
 * Sends a remote API call whose request is serialized to JSON and compressed, then routes the
 * reply by its return code. A zero code decompresses the response and hands it to the subclass's
 * execute, and any other code goes to handleError. The shared sdkInitialized flag makes the first
 * successful call that is not a BindServiceTaskApiCall start the ApkInitManager heartbeat, once
 * per process.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.TaskApiCall;
import com.huawei.hms.nearby.message.BaseRequest;
import com.huawei.hms.support.api.client.Status;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTaskApiCall<ClientT extends AnyClient, RequestT extends BaseRequest, ResultT>
        extends TaskApiCall<ClientT, ResultT> {
    // Set once the heartbeat has been started by the first successful non-bind call.
    public static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);

    public BaseTaskApiCall(String method, RequestT request) {
        super(method, CompressionUtils.compress(JsonUtils.toJson(request)));
    }

    public ApiException createApiException(int code) {
        String errorReason = StatusCode.getStatusCode(code);
        return new ApiException(new Status(code, errorReason));
    }

    @Override
    public void doExecute(ClientT clientT, ResponseErrorCode errorCode, String resp, com.huawei.b.a.h<ResultT> tcs) {
        int rtnCode = errorCode.getErrorCode();
        if (rtnCode == 0) {
            String responseJson = resp;
            // A null or empty response skips decompression and reaches execute unchanged.
            if (!TextUtils.isEmpty(resp)) {
                responseJson = CompressionUtils.decompress(resp);
            }
            // Bind calls are excluded, so obtaining the service by itself does not start the
            // heartbeat.
            if (!(this instanceof BindServiceTaskApiCall) && sdkInitialized.compareAndSet(false, true)) {
                ApkInitManager.getInstance().startHeartbeat();
            }
            execute(clientT, errorCode, responseJson, tcs);
        } else {
            handleError(errorCode, tcs);
        }
    }

    public abstract void execute(ClientT clientT, ResponseErrorCode errorCode, String resp, com.huawei.b.a.h<ResultT> tcs);

    public void handleError(ResponseErrorCode errorCode, com.huawei.b.a.h<ResultT> tcs) {
        if (errorCode.getErrorCode() != 0) {
            tcs.a(new ApiException(new Status(errorCode.getErrorCode(), errorCode.getErrorReason())));
            // If the error carries a PendingIntent, it is sent after tcs receives the exception. A
            // cancelled intent is only logged, so the outcome handed to tcs is unaffected.
            Parcelable parcelable = errorCode.getParcelable();
            try {
                if (parcelable instanceof PendingIntent) {
                    ((PendingIntent) errorCode.getParcelable()).send();
                    NearbyLog.debug("BaseTaskApiCall", "PendingIntent send for errorCode=" + errorCode.getErrorCode());
                }
            } catch (PendingIntent.CanceledException ex) {
                NearbyLog.debug("BaseTaskApiCall", "can't send pendingIntent, because " + ex.getMessage());
            }
        }
    }

}
