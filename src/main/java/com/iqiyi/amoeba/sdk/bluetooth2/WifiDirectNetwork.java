/*
 * Drives Android Wi-Fi Direct through WifiP2pManager: it creates or resets a P2P group, advertises
 * and discovers a DNS-SD service of one fixed type, and forwards every result to the
 * WifiDirectManager singleton. start() must run first, because it gets the manager, opens the
 * channel, registers this object for the P2P broadcasts and installs the DNS-SD response listener.
 * Discovery is a chain of callbacks: discoverPeers restarts peer discovery, then discoverServices
 * clears, adds and starts a service request, and each failure goes back through scheduleDiscovery
 * onto the service's delayed task queue. A connection broadcast leads to requestConnectionInfo,
 * then requestGroupInfo, and the group result updates the cached credentials, the self device and
 * the local advertisement.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Looper;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WifiDirectNetwork extends BroadcastReceiver implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener, WifiP2pManager.PeerListListener {

    private final Context context;
    private final Looper looper;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Credentials of the last group seen by onGroupInfoAvailable; empty until then, and emptied by
     * clearNetworkInfo so that the next group is treated as new.
     */
    private String networkName = "";
    private String passphrase = "";
    /**
     * While true, onReceive drops every broadcast.
     */
    private boolean ignoreEvents = false;
    /**
     * Set from connection broadcasts and reported as the first argument of onGroupInfo in
     * notifyGroupStatus.
     */
    private boolean groupConnected = false;
    /**
     * While true, scheduleDiscovery always posts another round; stop and removeGroupAndCreate set
     * it to false.
     */
    private boolean scanning = false;
    /**
     * Decides whether onGroupInfoAvailable advertises a local service for the group.
     */
    private boolean autoCreateGroup = false;
    /**
     * One-shot callback: whichever comes first, group creation finishing or a matching service
     * being found, reports to it and sets it to null, so it fires at most once per createGroup.
     */
    private StatusListener connectCallback = null;
    /**
     * Counted up by every scheduleDiscovery call; only restartDiscovery sets it back to zero,
     * which limits retries while not scanning.
     */
    private int retryCount = 0;

    /**
     * Tracks the last discovery step that started; while it is DiscoverService, peer-change
     * broadcasts do not request the peer list.
     */
    private enum DiscoveryStage {
        NONE,
        DiscoverPeer,
        DiscoverService
    }
    private DiscoveryStage discoveryStage = DiscoveryStage.NONE;
    /**
     * Instance name currently advertised, or null when none is; cleared each time local services
     * are cleared so that addLocalService will add again.
     */
    private String localServiceName = null;

    /**
     * The looper given here is handed to initialize, so channel callbacks arrive on its thread.
     */
    public WifiDirectNetwork(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    public void start(boolean scanning) {
        this.scanning = scanning;
        // If the system has no P2P service, the method returns before registering anything, and
        // the methods that check the manager then do nothing.
        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager == null) {
            return;
        }

        channel = wifiP2pManager.initialize(context, looper, null /* ChannelListener */);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(this, filter);

        WifiP2pManager.DnsSdServiceResponseListener dnsSdServiceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice srcDevice) {
                AlogLogger.verbose("AMB_SDK_WFDNetwork", "Get service " + instanceName);
                // Only responses whose registration type starts with the service type used in this
                // class count; a match is reported as a hotspot and also completes a pending
                // createGroup callback.
                if (registrationType.startsWith("_amoeba_p2p._tcp")) {
                    WifiDirectManager.getInstance().onHotspotDiscovered(instanceName, CommonDevice.ConnectionType.WIFI_DIRECT, "");

                    if (connectCallback != null) {
                        connectCallback.onConnected();
                        connectCallback = null;
                    }
                }
            }
        };
        wifiP2pManager.setDnsSdResponseListeners(channel, dnsSdServiceResponseListener, null);

        // The first discovery round runs one second after start, and only when scanning was
        // requested.
        if (this.scanning) {
            scheduleDiscovery(1);
        }
    }

    public void stop() {
        scanning = false;
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example when start returned early or stop runs twice; that case is ignored.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // NOP
        }
        // Channel.close exists only from API 27 (O_MR1), so older devices keep the channel open.
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            channel.close();
        }
    }

    public void setIgnoreEvents(boolean ignore) {
        AlogLogger.debug("AMB_SDK_WFDNetwork", "set ignore wifi direct event:" + ignore);
        ignoreEvents = ignore;
    }

    /**
     * Without a manager the callback is told state 2 at once; otherwise the group is created with
     * 5 retries.
     */
    public void createGroup(boolean autoCreateGroup, StatusListener callback) {
        if (wifiP2pManager == null) {
            if (callback != null) {
                callback.onStateChanged(2);
            }
            return;
        }
        this.autoCreateGroup = autoCreateGroup;
        connectCallback = callback;
        removeGroupAndCreate(5);
    }

    /**
     * Removes any current group and then creates a new one. The removal result is ignored, so a
     * failed removal still goes on to creation. With attempts 5 the trace is: failure at 5, wait 2
     * s, failure at 4, and so on down to failure at 0, which sends onStateChanged(1). That is up
     * to six creation tries.
     */
    private void removeGroupAndCreate(int attempts) {
        // Stops periodic discovery so it does not compete with group setup.
        scanning = false;
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            void afterRemove() {
                // Clearing the cached credentials makes onGroupInfoAvailable take the new group's
                // name and passphrase as new.
                clearNetworkInfo();
                wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Creating Local Group ");
                        if (connectCallback != null) {
                            connectCallback.onConnected();
                            connectCallback = null;
                        }
                    }

                    @Override
                    public void onFailure(int reason) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Local Group failed, error code " + errorMessage(reason));

                        if (attempts > 0) {
                            AmoebaService.postTaskDelayed(() -> retry(attempts), 2000);
                        } else {
                            if (connectCallback != null) {
                                connectCallback.onStateChanged(1);
                                connectCallback = null;
                            }
                        }
                    }

                    // Each retry removes the group again before creating, with one attempt fewer.
                    private void retry(int attempts) {
                        removeGroupAndCreate(attempts - 1);
                    }
                });
            }

            @Override
            public void onSuccess() {
                AlogLogger.info("AMB_SDK_WFDNetwork", "createGroup removeGroup success");
                afterRemove();
            }

            @Override
            public void onFailure(int reason) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "createGroup removeGroup failed. Reason :"
                        + errorMessage(reason));
                afterRemove();
            }
        });
    }

    /**
     * Gives the non-scanning retry budget in scheduleDiscovery a fresh start and goes straight to
     * service discovery, skipping the peer stage.
     */
    public void restartDiscovery() {
        if (wifiP2pManager == null) {
            return;
        }
        retryCount = 0;
        discoverServices();
    }

    /**
     * Stops and then restarts peer discovery; on success it moves on to discoverServices, and a
     * failure at either step retries the whole method one second later.
     */
    public void discoverPeers() {
        if (wifiP2pManager == null) {
            return;
        }

        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        discoveryStage = DiscoveryStage.DiscoverPeer;
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Discovery peers Initiated");
                        discoverServices();
                    }

                    @Override
                    public void onFailure(int reason) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Discovery Failed : "
                                + errorMessage(reason) + " will retry");
                        scheduleDiscovery(1);
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "stopPeerDiscovery Failed : "
                        + errorMessage(reason) + " will retry");
                scheduleDiscovery(1);
            }
        });
    }

    /**
     * Runs a three-step chain: clear old service requests, add a request for the service type,
     * then start service discovery. Any failed step schedules a new round from discoverPeers in
     * one second. Unlike the other public methods it does not check for a missing manager.
     */
    public void discoverServices() {
        AlogLogger.info("AMB_SDK_WFDNetwork", "Discovery service Initiated");

        wifiP2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance("_amoeba_p2p._tcp");
                wifiP2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Added service request");
                        wifiP2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                AlogLogger.info("AMB_SDK_WFDNetwork", "Started service discovery");
                                // From here on, peer-change broadcasts are ignored until peer
                                // discovery starts again.
                                discoveryStage = DiscoveryStage.DiscoverService;
                                if (scanning) {
                                    // While scanning, the whole cycle repeats every 10 seconds.
                                    scheduleDiscovery(10);
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                                AlogLogger.info("AMB_SDK_WFDNetwork", "Starting service discovery failed, error code " + errorMessage(reason));
                                scheduleDiscovery(1);
                            }

                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Adding service request failed, error code " + errorMessage(code));
                        scheduleDiscovery(1);
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "clearServiceRequests Failed : "
                        + errorMessage(reason) + " will retry");
                scheduleDiscovery(1);
            }
        });
    }

    /**
     * Stops peer discovery and then clears service requests whether or not the stop worked;
     * results are only logged.
     */
    public void clearServices() {
        if (wifiP2pManager == null) {
            return;
        }
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                clearRequests();
            }

            @Override
            public void onFailure(int reason) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "stopPeerDiscovery Failed : "
                        + errorMessage(reason) + " will retry");

                clearRequests();
            }

            void clearRequests() {
                wifiP2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Cleared service requests");
                    }

                    @Override
                    public void onFailure(int reason) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Clearing service requests failed, "
                                + errorMessage(reason));
                    }
                });
            }
        });
    }

    /**
     * Runs the teardown chain only when the group removal succeeds: clear local services, then
     * service requests, then the cached credentials. Each later step runs even if the one before
     * it fails.
     */
    public void resetGroup() {
        if (wifiP2pManager == null) {
            return;
        }
        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onFailure(int reason) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "RemoveGroup failed. Reason: " + errorMessage(reason));
            }

            @Override
            public void onSuccess() {
                AlogLogger.info("AMB_SDK_WFDNetwork", "RemoveGroup success");
                localServiceName = null;
                wifiP2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "clearLocalServices success");
                        clearRequests();

                    }

                    @Override
                    public void onFailure(int reason) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "clearLocalServices failure Reason : "
                                + errorMessage(reason));
                        clearRequests();
                    }

                    void clearRequests() {
                        wifiP2pManager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                AlogLogger.info("AMB_SDK_WFDNetwork", "clearServiceRequests success");
                                clearNetworkInfo();
                            }

                            @Override
                            public void onFailure(int reason) {
                                AlogLogger.info("AMB_SDK_WFDNetwork", "clearServiceRequests failure Reason : "
                                        + errorMessage(reason));
                                clearNetworkInfo();
                            }
                        });

                    }

                });
            }
        });
    }

    /**
     * Setting localServiceName to null first makes addLocalService advertise again even if the
     * connect string is unchanged; the service is re-added whether the clearing worked or not.
     */
    public void refreshLocalService() {
        if (wifiP2pManager == null) {
            return;
        }

        localServiceName = null;
        wifiP2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                addLocalService(WifiDirectManager.getInstance().getSelfDevice().buildConnectString());
            }

            @Override
            public void onFailure(int i) {
                addLocalService(WifiDirectManager.getInstance().getSelfDevice().buildConnectString());
            }
        });
    }

    /**
     * Posts another discoverPeers round after the given number of seconds. While scanning it
     * always posts. Otherwise only one-second retries post, and only while the incremented count
     * stays below 20: counting from zero after restartDiscovery, calls 1 to 19 post and call 20
     * and later do not. Ten-second calls post only while scanning.
     */
    private void scheduleDiscovery(int seconds) {
        AlogLogger.verbose("AMB_SDK_WFDNetwork", "scheduleDiscovery : " + seconds);

        retryCount++;
        if (scanning || (seconds == 1 && retryCount < 20)) {
            AmoebaService.postTaskDelayed(() -> runDiscoverPeers(), seconds * 1000);
        }
    }

    private void runDiscoverPeers() {
        discoverPeers();
    }

    private void clearNetworkInfo() {
        networkName = "";
        passphrase = "";
    }

    /**
     * Advertises one DNS-SD service with a single TXT entry. Adding the same name as the one
     * currently advertised is skipped.
     */
    private void addLocalService(String instanceName) {
        if (instanceName.equals(localServiceName)) {
            return;
        }

        Map<String, String> record = new HashMap<>();
        record.put("available", "visible");

        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(instanceName, "_amoeba_p2p._tcp", record);
        AlogLogger.info("AMB_SDK_WFDNetwork", "Add local service: " + instanceName);
        wifiP2pManager.addLocalService(channel, serviceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                AlogLogger.info("AMB_SDK_WFDNetwork", "Add local service success!");
            }

            @Override
            public void onFailure(int arg0) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "Add local service failed, error code " + errorMessage(arg0));
            }
        });
        // The name is stored before the add finishes, so after a failed add the same name is still
        // skipped until something clears localServiceName.
        localServiceName = instanceName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ignoreEvents) {
            return;
        }

        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which is reported to the manager as P2P not enabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "Wi-Fi p2p is disabled.");
            } else if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "Wi-Fi p2p is enabled");
            }
            WifiDirectManager.getInstance().setP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (wifiP2pManager == null) {
                return;
            }
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected()) {
                AlogLogger.info("AMB_SDK_WFDNetwork", "We are connected, will check info now");
                groupConnected = true;
                // This object is the listener, so the answer arrives in onConnectionInfoAvailable.
                wifiP2pManager.requestConnectionInfo(channel, this);
            } else {
                AlogLogger.info("AMB_SDK_WFDNetwork", "We are disconnected");
                groupConnected = false;
                // On disconnect the session is reported empty on the service's task queue, and the
                // local advertisement is removed so it does not outlive the group.
                AmoebaService.postTask(() -> resetSession());

                localServiceName = null;
                wifiP2pManager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {

                    @Override
                    public void onSuccess() {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Clear local service success!");
                    }

                    @Override
                    public void onFailure(int arg0) {
                        AlogLogger.info("AMB_SDK_WFDNetwork", "Clear local service failed, " + errorMessage(arg0));
                    }
                });
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The peer list is not requested once service discovery has started.
            if (wifiP2pManager != null && discoveryStage != DiscoveryStage.DiscoverService) {
                wifiP2pManager.requestPeers(channel, this);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            AlogLogger.info("AMB_SDK_WFDNetwork", "Local device: " + device.deviceName + " " + device.deviceAddress);
            WifiDirectManager.getInstance().onThisDeviceChanged(device);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            // Discovery state changes are only logged.
            String discoveryString = discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED ? "Discovery state changed to " + "Stopped."
                    : discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED ? "Discovery state changed to " + "Started."
                    : "Discovery state changed to unknown  " + discoveryState;

            AlogLogger.info("AMB_SDK_WFDNetwork", discoveryString);
        }
    }

    /**
     * Reports no connection, no group credentials and zero clients; the last false is where
     * notifyGroupStatus passes true.
     */
    private static void resetSession() {
        WifiDirectManager.getInstance().onGroupInfo(false, false, 0, false);
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info.groupFormed) {
            WifiDirectManager.getInstance().onWifiP2pInfo(info);
        } else {
            AlogLogger.info("AMB_SDK_WFDNetwork", "onConnectionInfoAvailable not groupFormed");
        }

        // Group info is requested even when no group is formed; onGroupInfoAvailable returns early
        // on a null group.
        wifiP2pManager.requestGroupInfo(channel, this);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        WifiDirectManager.getInstance().onPeersChanged(peers);
    }

    /**
     * Handles the group details that follow a connection. The group counts as valid only when both
     * network name and passphrase are non-null. The cached credentials change only when they are
     * valid and differ from the stored ones. Service discovery is then stopped and the self device
     * takes the group's credentials, even when they are null.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (group == null) {
            return;
        }
        Collection<WifiP2pDevice> c = group.getClientList();
        String networkName = group.getNetworkName();

        boolean group_state = false;
        if (networkName != null && group.getPassphrase() != null) {
            group_state = true;
        }

        int i = 0;
        for (WifiP2pDevice device : c) {
            i++;
            AlogLogger.info("AMB_SDK_WFDNetwork", "Client " + i + " : "
                    + device.deviceName + " " + device.deviceAddress);
        }

        if (!group_state) {
            AlogLogger.info("AMB_SDK_WFDNetwork", "Empty network name or passphrase detected");
        } else if (this.networkName.equals(group.getNetworkName())
                && this.passphrase.equals(group.getPassphrase())) {
            AlogLogger.info("AMB_SDK_WFDNetwork", "Already have local service for " + this.networkName + " ," + this.passphrase);
        } else {
            this.networkName = group.getNetworkName();
            this.passphrase = group.getPassphrase();
        }

        AmoebaDevice device = WifiDirectManager.getInstance().getSelfDevice();
        clearServices();
        device.setSsidAndPassword(group.getNetworkName(), group.getPassphrase());

        // The lambda needs an effectively final copy of the flag.
        final boolean finalGroup_state = group_state;
        AmoebaService.postTask(() -> notifyGroupStatus(finalGroup_state, c));

        if (autoCreateGroup) {
            // The connect string is built after setSsidAndPassword, so it is built from the
            // updated self device.
            String name = device.buildConnectString();
            addLocalService(name);            
        }

        // Queued after the group status task, so the P2P state is reported after it on the
        // service's task queue.
        AmoebaService.postTask(() -> notifyP2pState());
    }

    /**
     * The raw collection is used only for its size, the number of clients in the group.
     */
    private void notifyGroupStatus(boolean group_state, Collection c) {
        WifiDirectManager.getInstance().onGroupInfo(groupConnected, group_state, c.size(), true);
    }

    private static void notifyP2pState() {
        WifiDirectManager.getInstance().notifyP2pState();
    }

    /**
     * Turns the three WifiP2pManager failure codes into log text; any other code gives "Unknown
     * error".
     */
    private String errorMessage(int errorCode) {
        if (errorCode == WifiP2pManager.ERROR) {
            return "Internal error occurred";
        } else if (errorCode == WifiP2pManager.BUSY) {
            return "System busy. Try again";
        } else if (errorCode == WifiP2pManager.P2P_UNSUPPORTED) {
            return "Device does not support Wifi Direct";
        }

        return "Unknown error";
    }

}
