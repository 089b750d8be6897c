/*
 * Wraps the HMS Nearby discovery and transfer engines so the SDK can advertise, find, connect to
 * and exchange data with nearby devices that use this app's package name as service id, reporting
 * everything to the HmsNearbyManager given to init. init must run first: it stores that manager
 * and sets the API key, and every callback here calls the manager. startBroadcast creates both
 * engines that connect, disconnect and the send methods need, while scanning fetches its own
 * discovery engine from the context. Peers from either side end in connectCallback, which reports
 * and accepts them, and dataCallback then turns incoming data and transfer progress into manager
 * calls.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.Nearby;
import com.huawei.hms.nearby.NearbyApiContext;
import com.huawei.hms.nearby.discovery.BroadcastOption;
import com.huawei.hms.nearby.discovery.ConnectCallback;
import com.huawei.hms.nearby.discovery.ConnectInfo;
import com.huawei.hms.nearby.discovery.ConnectResult;
import com.huawei.hms.nearby.discovery.DiscoveryEngine;
import com.huawei.hms.nearby.discovery.Policy;
import com.huawei.hms.nearby.discovery.ScanEndpointCallback;
import com.huawei.hms.nearby.discovery.ScanEndpointInfo;
import com.huawei.hms.nearby.discovery.ScanOption;
import com.huawei.hms.nearby.transfer.Data;
import com.huawei.hms.nearby.transfer.DataCallback;
import com.huawei.hms.nearby.transfer.TransferEngine;
import com.huawei.hms.nearby.transfer.TransferStateUpdate;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class HmsNearbyNetwork implements HmsNearbyClient {
    /**
     * The same policy goes into both the broadcast and the scan options, so both sides of a
     * discovery use the P2P policy.
     */
    private Policy policy = Policy.POLICY_P2P;
    private DiscoveryEngine discoveryEngine;
    private TransferEngine transferEngine;
    /**
     * Set once by init and never cleared; each connect, scan and data callback calls it, so init
     * has to run before any engine is started.
     */
    private com.iqiyi.amoeba.sdk.connect.HmsNearbyManager listener;

    private boolean keyInitialized = false;
    /**
     * Set only inside the success listener, so a start that is still pending or that failed leaves
     * it false.
     */
    private boolean broadcasting = false;
    private boolean scanning = false;

    private static String logTag  = "HmsNearbyNetwork";

    /**
     * Guarded by keyInitialized, so a second call with another manager is ignored and the first
     * manager stays the listener.
     */
    public void init(com.iqiyi.amoeba.sdk.connect.HmsNearbyManager connectManager) {
        if (!keyInitialized) {
            this.listener = connectManager;
            NearbyApiContext.getInstance().setApiKey(AppConfig.encodedString);
            keyInitialized = true;
        }
    }

    /**
     * The name is advertised as the endpoint name and the package name as service id, which is the
     * value startScan filters on on the other device.
     */
    public void startBroadcast(final String name) {
        Context context = AmoebaService.getContext();
        if (context == null) return;

        // Stops through the current discoveryEngine before the field is replaced below; once
        // overwritten, the old broadcast would have no handle left to stop it.
        if (broadcasting) stopBroadcast();

        // The engines are recreated on every broadcast. connect, disconnect and the send
        // methods read these fields, and they return doing nothing until startBroadcast has run
        // once.
        discoveryEngine = Nearby.getDiscoveryEngine(context);
        transferEngine = Nearby.getTransferEngine(context);

        BroadcastOption option = new BroadcastOption.Builder().setPolicy(policy).build();
        // connectCallback is shared with connect, so connections requested by peers of this
        // broadcast and connections this device requests go through the same handlers.
        discoveryEngine.startBroadcasting(name, context.getPackageName(), connectCallback, option)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void var) {
                        AlogLogger.debug(logTag, "start broadcast success: " + name);
                        broadcasting = true;
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AlogLogger.debug(logTag, "start broadcast failure: " + e);
                // 8014: location permission missing
                if (e instanceof ApiException && ((ApiException) e).getStatusCode() == 8014) {
                    WifiDirectManager.getInstance().onLocationPermission(SystemListener.LocationPermission.HMS_LOCATION_PERMISSION);
                }
            }
        });
    }

    /**
     * Does nothing before the first startBroadcast; clears the flag even when no broadcast was
     * running.
     */
    public void stopBroadcast() {
        if (discoveryEngine == null) return;
        discoveryEngine.stopBroadcasting();
        broadcasting = false;
    }

    private ConnectCallback connectCallback = new ConnectCallback() {
        public void onEstablish(String endpointId, ConnectInfo callback) {
            AlogLogger.debug(logTag, "connect " + endpointId + " establish: " + callback.mAuthToken + " " + callback.mEndpointName + " " + callback.mIsIncomingConnect);
            listener.onPeerFound(endpointId, callback.mEndpointName);
            // Each established connection is accepted right after the peer is reported, with no
            // check of the auth token, and its incoming data is routed to dataCallback; onResult
            // reports how the handshake ended.
            discoveryEngine.acceptConnect(endpointId, dataCallback);
        }

        public void onResult(String endpointId, ConnectResult callback) {
            AlogLogger.debug(logTag, "connect " + endpointId + " result: " + callback.mStatus);
            // Status code 0 means CONNECTED; any other code maps to AVAILABLE, so a refused or
            // failed handshake leaves the device selectable again.
            if (callback.getStatus().getStatusCode() == 0) {
                listener.onConnectionStateChanged(endpointId, CommonDevice.DeviceState.CONNECTED);
            } else {
                listener.onConnectionStateChanged(endpointId, CommonDevice.DeviceState.AVAILABLE);
            }
        }

        public void onDisconnected(String endpointId) {
            AlogLogger.debug(logTag, "disconnect: " + endpointId);
            // A dropped link goes back to AVAILABLE, while a failed connect call marks the device
            // DISCONNECTED.
            listener.onConnectionStateChanged(endpointId, CommonDevice.DeviceState.AVAILABLE);
        }
    };

    public void startScan() {
        Context context = AmoebaService.getContext();
        if (context == null) return;

        // Returns when a scan already started successfully; after a failure the flag is still
        // false, so the scan can be tried again.
        if (scanning) return;

        ScanEndpointCallback callback = new ScanEndpointCallback() {
            public void onFound(String endpointId, ScanEndpointInfo info) {
                AlogLogger.debug(logTag, "onFound endpoint: " + endpointId + " " + info.mEndpointName + " " + info.mServiceId);
                // Endpoints advertising a different service id are dropped here, but onLost below
                // has no such filter, so the manager can get onPeerLost for ids it was never told
                // about.
                if (!info.mServiceId.equals(context.getPackageName())) return;
                listener.onPeerFound(endpointId, info.mEndpointName);
            }

            public void onLost(String endpointId) {
                AlogLogger.debug(logTag, "Lost endpoint: " + endpointId);
                listener.onPeerLost(endpointId);
            }
        };

        ScanOption option = new ScanOption.Builder().setPolicy(policy).build();
        // This scan uses an engine fetched here, not the discoveryEngine field; stopScan fetches
        // it the same way.
        Nearby.getDiscoveryEngine(context).startScan(context.getPackageName(), callback, option).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AlogLogger.debug(logTag, "start discovery success");
                scanning = true;
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AlogLogger.debug(logTag, "start discovery failure " + e);
                // 8014: location permission missing
                if (e instanceof ApiException && ((ApiException) e).getStatusCode() == 8014) {
                    WifiDirectManager.getInstance().onLocationPermission(SystemListener.LocationPermission.HMS_LOCATION_PERMISSION);
                }
            }
        });
    }

    /**
     * Acts only after a successful startScan and clears the flag, so a later startScan can run
     * again.
     */
    public void stopScan() {
        Context context = AmoebaService.getContext();
        if (context == null || !scanning) return;
        Nearby.getDiscoveryEngine(context).stopScan();
        scanning = false;
    }

    /**
     * Needs the engines from startBroadcast. remoteId is the endpoint to reach and localId the
     * name this side presents. requestCallback gets onConnected on success or on code 8006,
     * onStateChanged(2) on any other failure, or onStateChanged(1) if none of these arrived within
     * AppConfig.writeTimeout. A result that arrives after the timeout is still delivered, so the
     * callback can see 1 and then the result.
     */
    public void connect(String remoteId, String localId, StatusListener requestCallback) {
        if (discoveryEngine == null) return;
        final AtomicBoolean answered = new AtomicBoolean(false);
        if (requestCallback != null) {
            // Each request has its own flag. Any result below sets it and stops this request's
            // timeout report.
            AmoebaService.postTaskDelayed(() -> { if (!answered.get()) notifyWaiting(requestCallback); }, AppConfig.writeTimeout);
        }
        
        AlogLogger.debug(logTag, "will connect " + remoteId + " self name: " + localId);
        discoveryEngine.requestConnect(localId, remoteId, connectCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                AlogLogger.debug(logTag, "connecting " + remoteId);
                // Success here only means the request was accepted; the device is marked
                // CONNECTING and becomes CONNECTED later through connectCallback.onResult.
                listener.onConnectionStateChanged(remoteId, CommonDevice.DeviceState.CONNECTING);
                if (requestCallback != null) {
                    requestCallback.onConnected();
                    answered.set(true);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AlogLogger.debug(logTag, "connect fail " + remoteId + " exception: " + e);
                // 8006 is treated as an existing connection
                if (e instanceof ApiException && ((ApiException) e).getStatusCode() == 8006) {
                    listener.onConnectionStateChanged(remoteId, CommonDevice.DeviceState.CONNECTED);
                    if (requestCallback != null) {
                        requestCallback.onConnected();
                        answered.set(true);
                    }
                } else {
                    listener.onConnectionStateChanged(remoteId, CommonDevice.DeviceState.DISCONNECTED);
                    if (requestCallback != null) {
                        requestCallback.onStateChanged(2);
                        answered.set(true);
                    }
                }
            }
        });
    }

    // Runs after the connect timeout; reports state 1 if no result was delivered yet
    private void notifyWaiting(StatusListener requestCallback) {
        requestCallback.onStateChanged(1);
    }

    public void disconnect(String endpointId) {
        // A no-op before startBroadcast has created the engine.
        if (discoveryEngine == null) return;
        AlogLogger.debug(logTag, "disconnect to " + endpointId);
        discoveryEngine.disconnect(endpointId);
    }

    public void sendMessage(PeerMessage message, String endpointId) {
        AlogLogger.debug(logTag, "hms send message: " + message);
        if (transferEngine == null) return;
        // The message is serialized with toBytes into a single byte Data.
        Data data = Data.fromBytes(message.toBytes());
        transferEngine.sendData(endpointId, data);
    }

    /**
     * Returns the Data id, which cancelStream takes and onTransferUpdate reports as getDataId; 0
     * means nothing was sent because no transfer engine exists yet.
     */
    public long sendStream(String endpointId, InputStream inputStream) {
        if (transferEngine == null) return 0;
        Data data = Data.fromStream(inputStream);
        AlogLogger.debug(logTag, "send stream id: " + data.getId());
        transferEngine.sendData(endpointId, data);
        return data.getId();
    }

    public void cancelStream(long streamId) {
        if (transferEngine == null) return;
        AlogLogger.debug(logTag, "stop stream id: " + streamId);
        transferEngine.cancelDataTransfer(streamId);
    }

    /**
     * Installed per endpoint by acceptConnect in onEstablish, so only accepted connections deliver
     * data here.
     */
    private DataCallback dataCallback = new DataCallback() {
        public void onReceived(String endpointId, Data data) {
            AlogLogger.debug(logTag, "from " + endpointId + " received: " + data);
            // Type 2 is passed on as a byte array and type 3 as an InputStream; any other type is
            // only logged.
            if (data.getType() == 2) {
                listener.onPayload(endpointId, data.asBytes());
            } else if (data.getType() == 3) {
                listener.onStreamReceived(endpointId, data.asStream().asInputStream());
            }
        }

        public void onTransferUpdate(String endpointId, TransferStateUpdate update) {
            int state = update.getStatus();
            long dataId = update.getDataId();
            AlogLogger.debug(logTag, endpointId + " transfer update " + state + " stream " + dataId + " transfer: " + update.getBytesTransferred() + " / " + update.getTotalBytes());
            // State 2 cancels the transfer with this data id, states 1 and 3 report the bytes
            // transferred so far, and all other states are only logged.
            if (state == 2) {
                listener.cancelTransfer(dataId);
            } else if (state == 3 || state == 1) {
                listener.onTransferProgress(dataId, update.getBytesTransferred());
            }
        }
    };
}
