/*
 * Tracks client-side discovery and connection state so it can be reported or replayed when the
 * remote engine service goes away. DiscoveryEngineCallbackHandler events arrive through the
 * Listener methods and move each endpoint's ConnectCallback between maps: requestCallbacks, then
 * establishedCallbacks, then connectedCallbacks after a successful connect result, while
 * transferData holds per-endpoint transfer progress. Each public method that touches this state
 * synchronizes on lock. onServiceDisconnected reports failure, loss or disconnection to the
 * pending callbacks and empties the maps. restoreSessions reposts the saved scan and broadcast
 * requests to the engine.
 */
package com.huawei.hms.nearby;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.TransferStateUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyConnectionState implements DiscoveryEngineCallbackHandler.Listener {
    private static final String TAG = "NearbyConnectionState";

    /**
     * Singleton event handler. The constructor registers this object as its listener, and the
     * callback wrappers and delayed restarts are posted through it.
     */
    public DiscoveryEngineCallbackHandler connector;
    /**
     * Guards every collection below. The report helpers take no lock themselves and rely on
     * onServiceDisconnected holding it.
     */
    public Object lock = new Object();

    public RequestHolder discoveryState = new RequestHolder();
    /**
     * Holds endpoints that were found and not yet lost: onEndpointFound adds an entry,
     * onEndpointLost removes it, and reportLostEndpoints reports each remaining entry as lost when
     * the service disconnects.
     */
    public List<String> lostEndpoints = new ArrayList<>();
    /**
     * Keyed by endpoint id. onBandwidthChanged removes each entry and moves its callback to
     * establishedCallbacks only when the status is 0.
     */
    public Map<String, ConnectCallbackWrapper> requestCallbacks
            = new HashMap<>();
    /**
     * Callbacks for endpoints recorded by onEstablished or promoted by onBandwidthChanged, waiting
     * for onConnectResult.
     */
    public Map<String, ConnectCallback> establishedCallbacks
            = new HashMap<>();
    /**
     * Callbacks for endpoints whose connect result succeeded. They are removed by onDisconnected
     * or removeConnection.
     */
    public Map<String, ConnectCallback> connectedCallbacks
            = new HashMap<>();
    /**
     * Keyed by endpoint id. reportTransferUpdates pairs each entry with that endpoint's tracked
     * transfers.
     */
    public Map<String, DataCallbackWrapper> transferCallbacks
            = new HashMap<>();
    public TransferTracker transferData = new TransferTracker();

    public Context context;
    public INearbyEngineService engine;

    public NearbyConnectionState(Context context, INearbyEngineService engine) {
        this.context = context;
        connector = DiscoveryEngineCallbackHandler.getInstance();
        this.engine = engine;
        connector.setListener(this);
    }

    public void restoreSessions() {
        restoreScanning();
        restoreBroadcasting();
    }

    /**
     * Each report step runs before its map is cleared, because the report helpers iterate the very
     * maps being cleared. Transfer updates are reported before transferData is cleared, since
     * reportTransferUpdates reads progress from it.
     */
    public void onServiceDisconnected() {
        synchronized (lock) {
            reportLostEndpoints();
            lostEndpoints.clear();
            reportTransferUpdates();
            transferCallbacks.clear();
            transferData.clearTransfers();
            reportRequestResults();
            requestCallbacks.clear();
            notifyConnectCallbacksDisconnected();
            establishedCallbacks.clear();
            reportDisconnectedCallbacks();
            connectedCallbacks.clear();
        }
    }

    /**
     * Unlike onServiceDisconnected, this drops everything without notifying anyone. It also drops
     * the saved scan and broadcast requests, so restoreSessions has nothing left to restart.
     */
    public void clearState() {
        synchronized (lock) {
            discoveryState.clearBroadcastRequest();
            discoveryState.clearScanRequest();
            lostEndpoints.clear();
            requestCallbacks.clear();
            establishedCallbacks.clear();
            connectedCallbacks.clear();
            transferCallbacks.clear();
            transferData.clearTransfers();
        }
    }

    public void stopScanning() {
        synchronized (lock) {
            discoveryState.clearScanRequest();
        }
    }

    public void stopBroadcasting() {
        synchronized (lock) {
            discoveryState.clearBroadcastRequest();
        }
    }

    public void removeConnection(String endpointId) {
        synchronized (lock) {
            connectedCallbacks.remove(endpointId);
            transferCallbacks.remove(endpointId);
        }
    }

    public void addRequestCallback(String endpointId, ConnectCallbackWrapper callback) {
        synchronized (lock) {
            requestCallbacks.put(endpointId, callback);
        }
    }

    public void addTransferCallback(String id, DataCallbackWrapper callback) {
        synchronized (lock) {
            transferCallbacks.put(id, callback);
        }
    }

    public void startBroadcasting(String endpointId, String endpointName,
                                  ConnectCallback callback, BroadcastOption option) {
        synchronized (lock) {
            discoveryState.setBroadcastRequest(endpointId, endpointName, callback, option);
        }
    }

    public void startScanning(String endpointId, ScanEndpointCallback callback,
                              ScanOption option) {
        synchronized (lock) {
            discoveryState.setScanRequest(endpointId, callback, option);
        }
    }

    @Override
    public void onEstablished(String endpointId) {
        synchronized (lock) {
            // An endpoint with a pending request is left for onBandwidthChanged to promote, so its
            // request callback is not replaced by the broadcast callback.
            if (requestCallbacks.containsKey(endpointId)) {
                return;
            }

            // Otherwise the current broadcast request's ConnectCallback is recorded for this
            // endpoint.
            BroadcastRequest broadcastRequest = discoveryState.getBroadcastRequest();
            if (broadcastRequest == null || broadcastRequest.getCallback() == null) {
                NearbyLog.error(TAG, "Cannot find ConnectCallback for onEstablish event");
                return;
            }

            ConnectCallback callback = broadcastRequest.getCallback();
            establishedCallbacks.put(endpointId, callback);
        }
    }

    @Override
    public void onConnectResult(String endpointId, ConnectResult connectResult) {
        synchronized (lock) {
            // The established entry is removed whatever the outcome. A failed result therefore
            // leaves the endpoint in no callback map and also drops its transfer callback.
            ConnectCallback callback = establishedCallbacks.remove(endpointId);

            if (!connectResult.getStatus().isSuccess()) {
                // connection is not successful.
                transferCallbacks.remove(endpointId);
                return;
            }

            if (callback == null) {
                NearbyLog.error(TAG, "Cannot find ConnectCallback for onResult event");
                return;
            }

            connectedCallbacks.put(endpointId, callback);
        }
    }

    @Override
    public void onDisconnected(String endpointId) {
        synchronized (lock) {
            connectedCallbacks.remove(endpointId);
            transferCallbacks.remove(endpointId);
        }
    }

    @Override
    public void onBandwidthChanged(String endpointId, int statusCode) {
        synchronized (lock) {
            // The request entry is consumed on every call. Only status 0 together with a known
            // wrapper moves its callback to establishedCallbacks; any other status just discards
            // it.
            ConnectCallbackWrapper callbackWrapper = requestCallbacks.remove(endpointId);
            if (statusCode != 0) {
                return;
            }

            if (callbackWrapper == null) {
                return;
            }

            establishedCallbacks.put(endpointId, callbackWrapper.getCallback());
        }
    }

    @Override
    public void onDataReceived(String endpointId, Data data) {
        synchronized (lock) {
            transferData.addTransfer(endpointId, data);
        }
    }

    @Override
    public void onTransferUpdate(String endpointId, TransferStateUpdate transferStateUpdate) {
        synchronized (lock) {
            // Status 3 refreshes the byte counts; 1, 2 and 4 drop the transfer. Dropped transfers
            // are not reported again by reportTransferUpdates on disconnect, while transfers still
            // tracked are.
            switch (transferStateUpdate.getStatus()) {
                case 3:
                    transferData.updateTransfer(
                            endpointId,
                            transferStateUpdate.getDataId(),
                            transferStateUpdate.getTotalBytes(),
                            transferStateUpdate.getBytesTransferred());
                    break;
                case 1:
                case 2:
                case 4:
                    transferData.removeTransfer(endpointId, transferStateUpdate.getDataId());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEndpointFound(String endpointId) {
        synchronized (lock) {
            lostEndpoints.add(endpointId);
        }
    }

    @Override
    public void onEndpointLost(String endpointId) {
        synchronized (lock) {
            lostEndpoints.remove(endpointId);
        }
    }

    /**
     * Same tracking as onDataReceived, for data that arrives outside the listener path.
     */
    public void cacheData(String endpointId, Data data) {
        synchronized (lock) {
            transferData.addTransfer(endpointId, data);
        }
    }

    /**
     * Each endpoint waiting in establishedCallbacks gets a status change with code 8060 through a
     * fresh wrapper bound to connector. A RemoteException for one endpoint is logged, and the loop
     * continues with the rest. Relies on the caller holding lock.
     */
    public final void notifyConnectCallbacksDisconnected() {
        for (Map.Entry<String, ConnectCallback> requestCallback : establishedCallbacks.entrySet()) {
            String endpointId = requestCallback.getKey();
            ConnectCallback callback = requestCallback.getValue();
            ConnectCallbackWrapper wrapper = new ConnectCallbackWrapper(connector, callback, null);
            try {
                NearbyLog.debug(TAG, "Service disconnected. ConnectCallback onResult " + endpointId);
                wrapper.onStatusChanged(endpointId, 8060);
            } catch (RemoteException e) {
                NearbyLog.error(TAG, "Failed to report onResult event");
            }
        }
    }

    /**
     * For each endpoint with a data callback, each tracked transfer is reported with status 2 and
     * its last known transferred and total byte counts. Endpoints with no tracked transfers are
     * skipped.
     */
    public final void reportTransferUpdates() {
        for (Map.Entry<String, DataCallbackWrapper> pair : transferCallbacks.entrySet()) {
            String endpointId = pair.getKey();
            DataCallbackWrapper callback = pair.getValue();
            Map<Long, TransferTracker.TransferProgress> transfers = transferData.getTransfers(endpointId);
            if (transfers == null) {
                continue;
            }

            for (Map.Entry<Long, TransferTracker.TransferProgress> transfer : transfers.entrySet()) {
                Long id = transfer.getKey();
                TransferTracker.TransferProgress progress = transfer.getValue();
                TransferStateUpdate update = new TransferStateUpdate(
                        2,
                        id, progress.getTransferred(), progress.getTotal());
                try {
                    callback.onTransferUpdate(endpointId, update);
                } catch (RemoteException e) {
                    NearbyLog.error(TAG, "Failed to report onTransferUpdate failure event");
                }
            }
        }
    }

    /**
     * Pending requests are answered with code 8060 through their own stored wrappers, with no new
     * wrapper created.
     */
    public final void reportRequestResults() {
        for (Map.Entry<String, ConnectCallbackWrapper> pair : requestCallbacks.entrySet()) {
            String endpointId = pair.getKey();
            ConnectCallbackWrapper callback = pair.getValue();
            try {
                NearbyLog.debug(TAG, "Service disconnected. onRequestResult " + endpointId);
                callback.onConnectResult(endpointId, 8060);
            } catch (RemoteException e) {
                NearbyLog.error(TAG, "Failed to report requestConnect result");
            }
        }
    }

    /**
     * Each connected endpoint gets onDisconnected through a fresh wrapper around its
     * ConnectCallback.
     */
    public final void reportDisconnectedCallbacks() {
        for (Map.Entry<String, ConnectCallback> pair : connectedCallbacks.entrySet()) {
            String endpointId = pair.getKey();
            ConnectCallback callback = pair.getValue();
            ConnectCallbackWrapper wrapper = new ConnectCallbackWrapper(connector, callback, null);
            try {
                NearbyLog.debug(TAG, "Service disconnected. ConnectCallback onDisconnected " + endpointId);
                wrapper.onDisconnected(endpointId);
            } catch (RemoteException e) {
                NearbyLog.error(TAG, "Failed to report onDisconnected event");
            }
        }
    }

    /**
     * Nothing is reported without a scan request, because its callback is the only target. One
     * wrapper is shared across all the endpoints that remain.
     */
    public final void reportLostEndpoints() {
        ScanRequest scanRequest = discoveryState.getScanRequest();
        if (scanRequest == null) {
            return;
        }

        if (lostEndpoints.size() == 0) {
            // no endpoints has been lost.
            return;
        }

        ScanEndpointCallbackWrapper wrapper = new ScanEndpointCallbackWrapper(
                connector, scanRequest.getCallback());
        for (String endpointId : lostEndpoints) {
            try {
                NearbyLog.debug(TAG, "Service disconnected. Endpoint lost: " + endpointId);
                wrapper.onLost(endpointId);
            } catch (RemoteException e) {
                NearbyLog.error(TAG, "Failed to report onLost event");
            }
        }
    }

    /**
     * The request is read now but replayed 10 ms later on the handler. A failed restart is only
     * logged, and the saved request stays in discoveryState.
     */
    public final void restoreBroadcasting() {
        final BroadcastRequest broadcastRequest = discoveryState.getBroadcastRequest();
        if (broadcastRequest == null) {
            return;
        }

        connector.postDelayed(() -> restartBroadcast(broadcastRequest), 10L);
    }

    public final void restoreScanning() {
        final ScanRequest scanRequest = discoveryState.getScanRequest();
        if (scanRequest == null) {
            return;
        }

        connector.postDelayed(() -> restartScan(scanRequest), 10L);
    }

    /**
     * checkAndRun performs the permission check with minimum API level 1 on the single background
     * executor before startBroadcast runs. The returned Task is discarded, and only a non-zero
     * return code is logged.
     */
    private void restartBroadcast(BroadcastRequest broadcastRequest) {
        NearbyLog.debug(TAG, "restore startBroadcasting");

        ConnectCallbackWrapper wrapper = new ConnectCallbackWrapper(
                connector, broadcastRequest.getCallback(), null);
        NearbyTasks.checkAndRun(context, 1, () -> {
            int ret = engine.startBroadcast(
                    broadcastRequest.getEndpointId(),
                    broadcastRequest.getEndpointName(),
                    wrapper,
                    broadcastRequest.getBroadcastOption());
            if (ret != 0) {
                NearbyLog.error(TAG, "Restore Broadcasting failure. " + ret);
            }
            return null;
        });
    }

    /**
     * Follows the same path as restartBroadcast, but calls startScan2 with the saved endpoint id,
     * scan callback and option.
     */
    private void restartScan(ScanRequest scanRequest) {
        ScanEndpointCallbackWrapper wrapper = new ScanEndpointCallbackWrapper(
                connector, scanRequest.getCallback());

        NearbyLog.debug(TAG, "restart startScan");

        NearbyTasks.checkAndRun(context, 1, () -> {
            int ret = engine.startScan2(scanRequest.getEndpointId(),
                    wrapper, scanRequest.getOption());
            if (ret != 0) {
                NearbyLog.error(TAG, "Restore Scanning failure. " + ret);
            }
            return null;
        });
    }
}
