/*
 * Receives replies for a get-message request and routes each decoded response to an app-message or
 * beacon handler, filtered by the request's message picker. doExecute enters dispatchResult, which
 * sends error codes other than 0 and 8053 to onError and otherwise decompresses a non-empty
 * payload before calling processResponse; onResult calls processResponse directly with the raw
 * string. processResponse parses JSON into a GetMessageResponse: a null parse completes the task,
 * a parsed one is routed by its type, and a non-zero status clears the request from the manager
 * and fails the task. onError also clears the request before deferring to the base class.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import com.huawei.hms.common.internal.AnyClient;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.GetCallback;
import com.huawei.hms.nearby.message.GetMessageRequest;
import com.huawei.hms.nearby.message.GetMessageResponse;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessagePicker;

public class GetMessageTaskApiCall extends NearbyRequestTask {

    public GetMessageRequest request;
    public MessagePicker messagePicker;
    /**
     * Wraps the caller's MessageHandler for type 1 responses.
     */
    public AppMessageResponseHandler messageHandler;
    /**
     * Wraps the same MessageHandler for type 2, 4 and 5 responses.
     */
    public BeaconMessagesResponseHandler lostMessageHandler;

    public GetMessageTaskApiCall(GetMessageRequest request, GetCallback callback, MessageHandler messageHandler) {
        super("nearby.getMessage", request);
        this.request = request;
        // The picker is read once here and feeds all four need flags in processResponse. It may be
        // null, and it is passed to the MessagePickerChecks calls unchanged.
        this.messagePicker = request.getMessagePicker();
        this.messageHandler = new AppMessageResponseHandler(messageHandler);
        this.lostMessageHandler = new BeaconMessagesResponseHandler(messageHandler);
    }

    @Override
    public void onResult(AnyClient client, ResponseErrorCode errorCode, String errorReason,
                         com.huawei.b.a.h task) {
        processResponse((NearbyClient) client, errorCode, errorReason, task);
    }

    public void processResponse(NearbyClient client, ResponseErrorCode errorCode, String response,
                                com.huawei.b.a.h<Void> task) {
        NearbyLog.debug("GetMessageTaskApiCall", "SDK onResult:" + errorCode);
        int statusCode = errorCode.getStatusCode();
        if (statusCode == 0) {
            GetMessageResponse resp = JsonUtils.fromJson(response,  GetMessageResponse.class);
            // A zero status with no parsed body is the only success path here that completes the
            // task. Routed message deliveries below leave the task untouched.
            if (resp == null) {
                NearbyLog.debug("GetMessageTaskApiCall", "Get task start ok");
                task.a((Void) null);
                return;
            }

            // Each flag gates one response type below, so a type the picker does not ask for is
            // dropped without a log. For example, a type 4 response is ignored unless
            // hasBeaconInfo returned true.
            boolean isNeedAppMessage = MessagePickerChecks.isIncludeAllOrTyped(messagePicker);

            boolean isNeedBeaconMessage = MessagePickerChecks.isPickerAcceptable(messagePicker);

            boolean isNeedIBeacon = MessagePickerChecks.hasBeaconInfo(messagePicker);

            boolean isNeedEddystone = MessagePickerChecks.hasEddystoneUid(messagePicker);

            int type = resp.getType();

            NearbyLog.debug("GetMessageTaskApiCall",
                    "isNeedAppMessage:" + isNeedAppMessage + " -->>" +
                            "isNeedBeaconMessage:" +isNeedBeaconMessage+" -->>"+ "isNeedIBeacon:" + isNeedIBeacon +
                            " -->>isNeedEddystone:" + isNeedEddystone +" -->>type:"+ type);

            // 1: app message, 2: beacon, 4: iBeacon, 5: Eddystone
            switch (type) {
                case 1:
                    if (isNeedAppMessage) {
                        // With no picker the handler receives a null message type; otherwise it
                        // receives the picker's message type.
                        if (request.getMessagePicker() == null) {
                            messageHandler.handleResponse(resp,null);
                        } else {
                            messageHandler.handleResponse(resp,request.getMessagePicker().getMsgType());
                        }
                    }
                    break;
                case 4:
                    if (isNeedIBeacon) {
                        lostMessageHandler.handleIbeacon(resp);
                    }
                    break;
                case 2:
                    if (isNeedBeaconMessage) {
                        lostMessageHandler.handleBeaconResponse(resp);

                    }
                    break;
                case 5:
                    if (isNeedEddystone) {
                        lostMessageHandler.handleEddystone(resp);
                    }
                    break;
                default:
                    NearbyLog.debug("GetMessageTaskApiCall", "other type, no action.");
                    break;
            }
        } else {
            NearbyLog.error("GetMessageTaskApiCall", "something wrong when get");
            // Both failure paths, this one and onError, clear the request from the manager before
            // the task fails.
            manager.clearRequest(request);
            task.a(buildException(statusCode));
        }
    }

    @Override
    public void doExecute(AnyClient client, ResponseErrorCode errorCode, String result, com.huawei.b.a.h task) {
        dispatchResult((NearbyClient) client, errorCode, result, task);
    }

    public void dispatchResult(NearbyClient client, ResponseErrorCode errorCode, String errorReason,
                               com.huawei.b.a.h<Void> task) {
        // Error codes 0 and 8053 both lead to processResponse. For example, 8053 with a compressed
        // payload is decompressed and parsed like 0, while any other code goes to onError without
        // the payload being read. processResponse then decides by the status code, which is a
        // separate field.
        int errReason = errorCode.getErrorCode();
        if (errReason != 0 && errReason != 8053) {
            onError(errorCode, task);
        } else {
            // Only a non-empty payload is decompressed; an empty one reaches processResponse as it
            // is.
            if (!TextUtils.isEmpty(errorReason)) {
                errorReason = CompressionUtils.decompress(errorReason);
            }

            processResponse(client, errorCode, errorReason, task);
        }
    }

    @Override
    public void onError(ResponseErrorCode errorCode, com.huawei.b.a.h task) {
        int errReason = errorCode.getErrorCode();
        NearbyLog.debug("GetMessageTaskApiCall", "SDK get onRecv err code: "
                + errReason + " status reason: " + StatusCode.getStatusCode(errReason));
        manager.clearRequest(request);
        super.onError(errorCode, task);
    }
}
