/*
 * Passes data events from the remote engine on to the shared callback handler as Messages. arg1 is
 * 1 for received data and 2 for a transfer update, and each Message carries a DataEvent with the
 * user's DataCallback and the sending endpoint id. With a null callback no event is ever sent, so
 * the wrapper stays silent instead of failing.
 */
package com.huawei.hms.nearby;

import android.os.Message;
import android.os.RemoteException;

import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataCallback;
import com.huawei.hms.nearby.transfer.TransferStateUpdate;

public class DataCallbackWrapper extends IDataCallback.Stub {
    public DataCallback callback;

    public DiscoveryEngineCallbackHandler handler;

    /**
     * A null callback is accepted and only logged; each event method then returns without posting.
     */
    public DataCallbackWrapper(DiscoveryEngineCallbackHandler helper, DataCallback callback) {
        if (callback == null) {
            NearbyLog.warn("DataCallbackWrapper", "DataCallback is null");
        }
        this.callback = callback;
        this.handler = helper;
    }

    @Override
    public void onReceived(String fromEndpointId, Data data) throws RemoteException {
        if (callback != null) {
            Message message = createMessage(1);
            // The update slot stays null for a receive event, so the handler tells the two kinds
            // apart by arg1.
            message.obj = new DataEvent(callback, fromEndpointId, data, null);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onTransferUpdate(String fromEndpointId,
        TransferStateUpdate transferStateUpdate) throws RemoteException {
        if (callback != null) {
            Message message = createMessage(2);
            // Carries the update but no Data; data is set only by onReceived.
            message.obj = new DataEvent(callback, fromEndpointId, null, transferStateUpdate);
            handler.sendMessage(message);
        }
    }

    // what 2 marks a data callback event; arg1 tells the event kind
    public final Message createMessage(int wh) {
        Message message = new Message();
        message.what = 2;
        message.arg1 = wh;
        return message;
    }

    /**
     * Bundles what the handler needs to call back: exactly one of data and update is non-null for
     * events built by this wrapper.
     */
    public static class DataEvent {
        public DataCallback callback;

        public String endpointId;

        public Data data;

        public TransferStateUpdate update;

        public DataEvent(DataCallback callback, String endpointId, Data data,
            TransferStateUpdate update) {
            this.callback = callback;
            this.endpointId = endpointId;
            this.data = data;
            this.update = update;
        }

        public Data getData() {
            return data;
        }

        public DataCallback getCallback() {
            return callback;
        }

        public TransferStateUpdate getUpdate() {
            return update;
        }

        public String getEndpointId() {
            return endpointId;
        }
    }

}
