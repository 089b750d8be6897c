/*
 * Relays discovery events onto the main thread. Posted Messages use what to pick a family (1
 * connection, 2 data, 3 scan) and arg1 to pick the event within it, and handleMessage routes each
 * to one of three handlers. Each handler unpacks the event object in msg.obj and informs the
 * shared Listener before the app callback carried in that object, so listener bookkeeping is done
 * before app code runs. Unknown what or arg1 values are only logged.
 */
package com.huawei.hms.nearby;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataCallback;
import com.huawei.hms.nearby.transfer.TransferStateUpdate;

public class DiscoveryEngineCallbackHandler extends Handler {
    /**
     * Backing field for the double-checked lazy creation in getInstance; the single instance is
     * bound to the main looper, so every handled message runs on the UI thread.
     */
    public static volatile DiscoveryEngineCallbackHandler instance;
    public Listener listener;

    public static DiscoveryEngineCallbackHandler getInstance() {
        if (instance == null) {
            synchronized (DiscoveryEngineCallbackHandler.class) {
                if (instance == null) {
                    instance = new DiscoveryEngineCallbackHandler(Looper.getMainLooper());
                }
            }
        }
        return instance;
    }

    public DiscoveryEngineCallbackHandler(Looper looper) {
        super(looper);
    }

    /**
     * The handlers use listener without a null check, so it must be set before the first message
     * is handled or a NullPointerException follows.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            this.handleConnectMessage(msg);
            break;
        case 2:
            this.handleDataMessage(msg);
            break;
        case 3:
            this.handleScanMessage(msg);
            break;
        default:
            NearbyLog.error("DiscoveryEngineCallbackHandler", "Unknown message type " + msg.what);
        }
    }

    public final void handleConnectMessage(Message msg) {
        // Casts msg.obj without a type check, so a connection message must carry a
        // ConnectCallbackWrapper.ConnectEvent or a ClassCastException is thrown.
        ConnectCallbackWrapper.ConnectEvent event = (ConnectCallbackWrapper.ConnectEvent)msg.obj;
        ConnectCallback callback = event.getCallback();
        String endpointId = event.getEndpointId();
        switch (msg.arg1) {
        case 1:
            this.listener.onEstablished(endpointId);
            callback.onEstablish(endpointId, event.getInfo());
            break;
        case 2:
            this.listener.onConnectResult(endpointId, event.getResult());
            callback.onResult(endpointId, event.getResult());
            break;
        case 3:
            this.listener.onDisconnected(endpointId);
            callback.onDisconnected(endpointId);
            break;
        case 4:
            // Bandwidth changes reach only the listener, with the new value carried in msg.arg2;
            // the app callback is not called.
            this.listener.onBandwidthChanged(endpointId, msg.arg2);
            break;
        default:
            NearbyLog.error("DiscoveryEngineCallbackHandler", "Unknown ConnectCallback type " + msg.arg1);
        }

    }

    public final void handleDataMessage(Message msg) {
        DataCallbackWrapper.DataEvent event = (DataCallbackWrapper.DataEvent)msg.obj;
        DataCallback callback = event.getCallback();
        String endpointId = event.getEndpointId();
        switch (msg.arg1) {
        case 1:
            this.listener.onDataReceived(endpointId, event.getData());
            callback.onReceived(endpointId, event.getData());
            break;
        case 2:
            this.listener.onTransferUpdate(endpointId, event.getUpdate());
            callback.onTransferUpdate(endpointId, event.getUpdate());
            break;
        default:
            NearbyLog.error("DiscoveryEngineCallbackHandler", "Unknown DataCallback type " + msg.arg1);
        }

    }

    public final void handleScanMessage(Message msg) {
        // Unlike the connect and data paths, a payload of any other type, including null, is
        // dropped with no log.
        if (msg.obj instanceof ScanEndpointCallbackWrapper.ScanEndpointPayload) {
            ScanEndpointCallbackWrapper.ScanEndpointPayload payload = (ScanEndpointCallbackWrapper.ScanEndpointPayload)msg.obj;
            ScanEndpointCallback callback = payload.getCallback();
            String endpointId = payload.getEndpointId();
            switch (msg.arg1) {
            case 1:
                this.listener.onEndpointFound(endpointId);
                callback.onFound(endpointId, payload.getEndpointInfo());
                break;
            case 2:
                this.listener.onEndpointLost(endpointId);
                callback.onLost(endpointId);
                break;
            default:
                NearbyLog.error("DiscoveryEngineCallbackHandler", "Unknown ScanEndpointCallback type " + msg.arg1);
            }

        }
    }

    /**
     * Receives the same events as the app callbacks, always first, keyed by endpoint id; bandwidth
     * changes come only here.
     */
    public interface Listener {
        void onDisconnected(String endpointId);

        void onBandwidthChanged(String endpointId, int value);

        void onConnectResult(String endpointId, ConnectResult result);

        void onDataReceived(String endpointId, Data data);

        void onTransferUpdate(String endpointId, TransferStateUpdate update);

        void onEstablished(String endpointId);

        void onEndpointLost(String endpointId);

        void onEndpointFound(String endpointId);
    }
}
