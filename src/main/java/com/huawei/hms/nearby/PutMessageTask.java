/*
 * Handles the reply to a nearby.putMessage request. A reply entering through doExecute goes to
 * dispatchResult, which sends error codes other than 8052 to handleError and otherwise
 * decompresses a non-empty body before calling handleResult. A reply entering through onResult
 * reaches handleResult with the body as received. Both paths share the inherited manager: failures
 * remove the message from it, success stores the returned range on it, and an optional callback
 * gets a delayed timeout that removes the message again.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.PutMessageRequest;
import com.huawei.hms.nearby.message.PutMessageResponse;
import com.huawei.hms.nearby.message.PutOption;

import java.util.concurrent.TimeUnit;

public class PutMessageTask extends NearbyRequestTask {
    public Message message;
    public PutOption option;
    /**
     * Converted from the request's seconds, so 30 seconds gives 30000 ms; used as the delay before
     * notifyTimeout.
     */
    public long timeoutMillis;

    public PutMessageTask(PutMessageRequest request, PutOption option) {
        super("nearby.putMessage", request);
        this.message = request.getMessage();
        this.option = option;
        timeoutMillis = TimeUnit.SECONDS.toMillis(request.getTimeoutSeconds());
    }

    @Override
    public void onResult(final AnyClient anyClient, final ResponseErrorCode responseErrorCode,
        final String body, final com.huawei.b.a.h taskCompletionSource) {
        handleResult((NearbyClient) anyClient, responseErrorCode, body, taskCompletionSource);
    }

    public void handleResult(final NearbyClient client, final ResponseErrorCode responseErrorCode,
        final String body, final com.huawei.b.a.h<Void> taskCompletionSource) {
        NearbyLog.debug("PutMessageTaskApiCall", "SDK onResult:" + responseErrorCode + " body:" + body);
        int status = responseErrorCode.getStatusCode();
        // A non-zero status code removes the message and ends with an exception built from that
        // status; the body is not parsed.
        if (status != 0) {
            NearbyLog.debug("PutMessageTaskApiCall", "SDK onRecv status code: " + status +
                " status reason: " + StatusCode.getStatusCode(status));
            manager.remove(message);
            taskCompletionSource.a(createApiException(status));
            return;
        }
        int errCode = responseErrorCode.getErrorCode();
        // A non-zero error code at this point is only logged, and processing continues as a
        // success.
        if (errCode != 0) {
            NearbyLog.debug("PutMessageTaskApiCall", "put error code:" + errCode +
                " error reason: " + StatusCode.getStatusCode(errCode));
        }
        NearbyLog.debug("PutMessageTaskApiCall", "SDK onRecv msg=" + body);
        PutMessageResponse response = JsonUtils.fromJson(body, PutMessageResponse.class);
        if (response != null) {
            IntRange range = manager.getRange(message);
            if (range != null) {
                // Marks the tracked range with the bounds from the response and state 2; a missing
                // response or range leaves the manager unchanged.
                range.setUpper(response.getUpper()).setLower(response.getLower()).setState(2);
            }
        }
        // The timeout is posted only when a callback exists, because notifyTimeout calls that
        // callback.
        if (option != null && option.getCallback() != null) {
            MainThreadPoster.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyTimeout();
                }
            }, timeoutMillis);
        }
        taskCompletionSource.a((Void)null);
    }

    @Override
    public void doExecute(final AnyClient anyClient, final ResponseErrorCode responseErrorCode,
        final String body, final com.huawei.b.a.h taskCompletionSource) {
        dispatchResult((NearbyClient) anyClient, responseErrorCode, body, taskCompletionSource);
    }

    public void dispatchResult(final NearbyClient client, final ResponseErrorCode responseErrorCode,
        final String body, final com.huawei.b.a.h<Void> taskCompletionSource) {
        String msg = body;
        int errCode = responseErrorCode.getErrorCode();
        // Error code 8052 takes the normal path along with 0; every other non-zero code goes to
        // handleError.
        if (errCode != 0 && errCode != 8052) {
            handleError(responseErrorCode, taskCompletionSource);
        } else {
            if (!TextUtils.isEmpty(msg)) {
                // decompress returns null when the body cannot be inflated, so handleResult may
                // then receive null.
                msg = CompressionUtils.decompress(msg);
            }
            handleResult(client, responseErrorCode, msg, taskCompletionSource);
        }
    }

    private void notifyTimeout() {
        // Removes the message before telling the caller, so the callback runs after the message is
        // gone from the manager.
        manager.remove(message);
        option.getCallback().onTimeout();
    }

    @Override
    public void handleError(ResponseErrorCode responseErrorCode, com.huawei.b.a.h taskCompletionSource) {
        int status = responseErrorCode.getErrorCode();
        // The message is removed for every error code, including 8061.
        manager.remove(message);
        // 8061 is logged and reported as success with a null value instead of an exception; every
        // other code uses the superclass handling.
        if (status == 8061) {
            NearbyLog.debug("PutMessageTaskApiCall", "Policy FindingMode limited!");
            taskCompletionSource.a((Void) null);
        } else {
            NearbyLog.debug("PutMessageTaskApiCall", "SDK onRecv err code: " + status +
                " status reason: " + StatusCode.getStatusCode(status));
            super.handleError(responseErrorCode, taskCompletionSource);
        }
    }
}
