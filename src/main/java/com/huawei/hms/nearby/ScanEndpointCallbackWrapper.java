/*
 * Binder stub that receives scan events and forwards them as Messages to
 * DiscoveryEngineCallbackHandler, rather than calling the app's ScanEndpointCallback directly.
 * Each Message has what set to 3 and arg1 set to 1 for found or 2 for lost. Its obj is a
 * ScanEndpointPayload holding the callback, the endpoint id and the info.
 */
package com.huawei.hms.nearby;

import android.os.Message;
import android.os.RemoteException;

import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;

public class ScanEndpointCallbackWrapper extends IScanEndpointCallback.Stub {

    public ScanEndpointCallback callback = null;
    public DiscoveryEngineCallbackHandler service;

    public ScanEndpointCallbackWrapper(DiscoveryEngineCallbackHandler service, ScanEndpointCallback cb) {
        // A null callback is allowed and only logged as a warning; onFound and onLost then drop
        // every event without sending anything.
        if (cb == null) {
            NearbyLog.warn("ScanEndpointCallbackWrapper", "ScanEndpointCallback is null");
        }
        this.callback = cb;
        this.service = service;
    }

    @Override
    public void onFound(String id, ScanEndpointInfo info) {
        if (callback != null) {
            Message message = createMessage(1);
            message.obj = new ScanEndpointPayload(callback, id, info);
            service.sendMessage(message);
        }
    }

    @Override
    public void onLost(String id) throws RemoteException {
        if (callback != null) {
            Message message = createMessage(2);
            // Lost events carry no endpoint info, so endpointInfo is null whenever arg1 is 2.
            message.obj = new ScanEndpointPayload(callback, id, null);
            service.sendMessage(message);
        }
    }

    public final Message createMessage(int type) {
        Message message = new Message();
        message.what = 3;
        message.arg1 = type;
        return message;
    }

    /**
     * Plain holder carried in Message.obj; none of its fields are validated.
     */
    public static class ScanEndpointPayload {
        public ScanEndpointCallback callback;
        public String endpointId;
        public ScanEndpointInfo endpointInfo;
        public ScanEndpointPayload(ScanEndpointCallback callback,
                String endpointId, ScanEndpointInfo endpointInfo) {
            this.callback = callback;
            this.endpointId = endpointId;
            this.endpointInfo = endpointInfo;
        }

        public ScanEndpointCallback getCallback() {
            return callback;
        }

        public ScanEndpointInfo getEndpointInfo() {
            return endpointInfo;
        }

        public String getEndpointId() {
            return endpointId;
        }
    }
}
