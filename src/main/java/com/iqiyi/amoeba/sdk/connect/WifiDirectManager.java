/*
 * Singleton hub for nearby transfers. start() builds the transports; discovery and connection
 * callbacks add or update AmoebaDevice entries in deviceMap, keyed by device id, and each change
 * pushes a snapshot to the SystemListeners. Outgoing lists are kept in sendingLists, and incoming
 * ones in receivingLists, by list id. Progress and result calls find a list through a file's
 * resourceId, update its downloadedBytes, and finally finishList saves the record and reports
 * onComplete with the source kept in listSources. Most methods skip a transport that start() has
 * not created.
 */
package com.iqiyi.amoeba.sdk.connect;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.text.TextUtils;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.sdk.bluetooth.ShareWebServer;
import com.iqiyi.amoeba.sdk.bluetooth2.HmsNearbyNetwork;
import com.iqiyi.amoeba.sdk.bluetooth2.PeerNetwork;
import com.iqiyi.amoeba.sdk.bluetooth2.WifiDirectNetwork;
import com.iqiyi.amoeba.sdk.bluetooth2.WifiNetwork;
import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.device.ShareSettings;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.NetworkTypeListener;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.message.DeviceInfoMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;
import com.iqiyi.amoeba.sdk.util.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central transfer manager. Runs on the AmoebaService thread: it owns the self device, the list of
 * nearby devices and the transports (Wi-Fi hotspot, Wi-Fi Direct, LAN TCP, Bluetooth, HMS Nearby),
 * sends and receives file lists and reports everything to the registered listeners.
 */
public class WifiDirectManager {
    private static final String TAG = "AMB_SDK_WifiDirectManager";
    /**
     * Created eagerly, so getInstance never returns null. The constructor creates no transport;
     * start() does that.
     */
    private static final WifiDirectManager INSTANCE = new WifiDirectManager();
    /**
     * Static and volatile, so isStarted() reads the latest value from any thread.
     */
    private static volatile boolean started = false;

    /**
     * The resources map of this device holds the files shared in the nearby share zone.
     * shareFileNearby fills it and sendShareList reads it.
     */
    private final AmoebaDevice selfDevice = new AmoebaDevice();
    /**
     * Keyed by device id. Discovery callbacks and connectDevice add entries; refreshDevices,
     * resetConnections and stop remove them.
     */
    private final Map<String, AmoebaDevice> deviceMap = new ConcurrentHashMap<>();
    private final List<SystemListener> systemListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener2> eventListeners = new CopyOnWriteArrayList<>();
    // lists this device sends (by list id) and lists it receives (by list id)
    private final Map<String, ShareRequest> sendingLists = new ConcurrentHashMap<>();
    private final Map<String, ShareRequest> receivingLists = new ConcurrentHashMap<>();
    /**
     * The caller's source object per list id. It is handed to the listeners with the list's
     * progress and result, and removed when the list completes or fails.
     */
    private final Map<String, Object> listSources = new ConcurrentHashMap<>();
    private final Map<String, Object> registeredResources = new ConcurrentHashMap<>();
    /**
     * Share ids of the web share's current selection. shareFileNearby checks it before
     * unregistering an id.
     */
    private final List<String> webShares = new ArrayList<>();
    private final GroupInfo groupInfo = new GroupInfo();
    private final LanClient lanClient = new LanClient();

    private WifiNetwork wifiNetwork;
    private WifiDirectNetwork wifiDirectNetwork;
    private PeerNetwork peerNetwork;
    private HmsNearbyNetwork hmsNearbyNetwork;
    private boolean master;
    private boolean p2pEnabled;
    private SystemListener.WifiState wifiState = SystemListener.WifiState.OFF;
    private SystemListener.WifiState bluetoothState = SystemListener.WifiState.OFF;
    private final ShareSettings shareSettings = new ShareSettings();
    /**
     * Baseline for the transfer speed in reportListProgress. There is one pair for the whole
     * manager, and downloadFileList resets it.
     */
    private long lastSpeedTime;
    private long lastSpeedBytes;

    private WifiDirectManager() {
    }

    public static WifiDirectManager getInstance() {
        return INSTANCE;
    }

    public static boolean isStarted() {
        return started;
    }

    // ---------------------------------------------------------------- lifecycle

    public void start(boolean master) {
        // The role is stored before the started check, so a repeated call changes master without
        // rebuilding the running transports.
        this.master = master;
        if (started) {
            return;
        }
        Context context = AmoebaService.getContext();
        // Returning before started is set lets a later call try again once the service has a
        // context.
        if (context == null) {
            AlogLogger.info(TAG, "start: service context null");
            return;
        }
        selfDevice.setDeviceId(SdkUtils.getDeviceId());
        selfDevice.setRole(master ? CommonDevice.DeviceRole.OWNER : CommonDevice.DeviceRole.CLIENT);

        // PeerNetwork and AppService start first; the radios follow. Wi-Fi Direct runs on the
        // service handler's looper, so its callbacks arrive on that thread.
        peerNetwork = new PeerNetwork();
        peerNetwork.start(master, null);
        AppService.getInstance().start();

        wifiNetwork = new WifiNetwork(context);
        wifiDirectNetwork = new WifiDirectNetwork(context, AmoebaService.getHandler().getLooper());
        wifiDirectNetwork.start(false);
        BluetoothController.getInstance().start();
        hmsNearbyNetwork = new HmsNearbyNetwork();
        HmsNearbyManager.getInstance().init(hmsNearbyNetwork, selfDevice.getName());
        // Set only after every transport has been created, so isStarted() means all of them exist.
        started = true;
        AlogLogger.info(TAG, "started, master: " + master + " id: " + selfDevice.getDeviceId());
    }

    public void stop() {
        // Stopping twice is harmless. After stop, start() creates new transport objects.
        if (!started) {
            return;
        }
        if (peerNetwork != null) {
            peerNetwork.stop();
        }
        AppService.getInstance().stopWebServer();
        if (wifiNetwork != null) {
            wifiNetwork.stopHotspot();
            wifiNetwork.unregister();
        }
        if (wifiDirectNetwork != null) {
            wifiDirectNetwork.stop();
        }
        BluetoothController.getInstance().stop();
        if (hmsNearbyNetwork != null) {
            hmsNearbyNetwork.stopScan();
            hmsNearbyNetwork.stopBroadcast();
        }
        // Devices are dropped, but the send and receive lists, the listeners and the share
        // registrations are kept.
        deviceMap.clear();
        started = false;
        AlogLogger.info(TAG, "stopped");
    }

    // ---------------------------------------------------------------- self device and listeners

    public AmoebaDevice getSelfDevice() {
        return selfDevice;
    }

    public void updateSelfDevice(String key, int value) {
        // Only the key "avatar" is recognised. Any other key writes the value to flags; for
        // example updateSelfDevice("x", 3) sets flags to 3.
        if ("avatar".equals(key)) {
            selfDevice.setChecksum(value);
        } else {
            selfDevice.flags = value;
        }
    }

    public void registerListener(SystemListener listener) {
        // A listener already registered is not added twice, but it still receives the current
        // snapshot below.
        if (!systemListeners.contains(listener)) {
            systemListeners.add(listener);
        }
        // The new listener gets a copy of the device list and the current share settings at once,
        // without waiting for the next change.
        listener.onNetworkList(new ArrayList<>(deviceMap.values()));
        listener.onWifiInfo(shareSettings);
        // the group's state, SSID, password and PIN, as the listeners registered before it got them
        listener.onP2pStateChanged(p2pState(), selfDevice);
    }

    public void unregisterListener(SystemListener listener) {
        systemListeners.remove(listener);
    }

    public void registerResourceListener(EventListener2 listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void unregisterResourceListener(EventListener2 listener) {
        eventListeners.remove(listener);
    }

    public Map<String, AmoebaDevice> getDeviceMap() {
        // Returns the live map, not a copy. Changes made by callers affect the manager directly.
        return deviceMap;
    }

    public List<AmoebaDevice> getConnectedDevices() {
        List<AmoebaDevice> result = new ArrayList<>();
        for (AmoebaDevice device : deviceMap.values()) {
            // A device counts as connected in either the Wi-Fi CONNECTED state or the
            // LAN_CONNECTED state.
            if (device.getState() == CommonDevice.DeviceState.CONNECTED
                    || device.getState() == CommonDevice.DeviceState.LAN_CONNECTED) {
                result.add(device);
            }
        }
        return result;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public LanClient getLanClient() {
        return lanClient;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return BluetoothController.getInstance().getAdapter();
    }

    public void updateDeviceList() {
        // One snapshot list is built and given to every listener.
        ArrayList<AmoebaDevice> list = new ArrayList<>(deviceMap.values());
        for (SystemListener l : systemListeners) {
            l.onNetworkList(list);
        }
    }

    // ---------------------------------------------------------------- discovery and groups

    public void startDiscovery(boolean deviceFirst, boolean scan, StatusListener listener) {
        // scan controls only the Wi-Fi hotspot scan. Wi-Fi Direct discovery is restarted on every
        // call, and deviceFirst is passed on to Bluetooth.
        if (wifiNetwork != null && scan) {
            wifiNetwork.startDiscovery();
        }
        if (wifiDirectNetwork != null) {
            wifiDirectNetwork.restartDiscovery();
        }
        BluetoothController.getInstance().discoverPeers(deviceFirst);
        // the LAN scan probes the local /24; it runs only where discovery is enabled
        if (AppConfig.discoveryEnabled && peerNetwork != null) {
            peerNetwork.startScanner(selfDevice.getDeviceId());
        }
        if (hmsNearbyNetwork != null && AppConfig.hmsEnabled) {
            hmsNearbyNetwork.startScan();
        }
        // The list is pushed at once, so the screen shows the devices already known while the
        // scans run.
        updateDeviceList();
    }

    public void stopDiscovery() {
        // Wi-Fi Direct discovery is not stopped here. For Bluetooth, refreshAdapter is called
        // instead.
        if (wifiNetwork != null) {
            wifiNetwork.stopDiscovery();
        }
        if (peerNetwork != null) {
            peerNetwork.stopScanner();
        }
        if (hmsNearbyNetwork != null) {
            hmsNearbyNetwork.stopScan();
        }
        BluetoothController.getInstance().refreshAdapter();
    }

    public void startWifiP2pDiscovery() {
        if (wifiDirectNetwork != null) {
            wifiDirectNetwork.discoverServices();
        }
    }

    public void refreshDevices() {
        // The values of a ConcurrentHashMap may be iterated while entries are removed. Only
        // DISCONNECTED devices are dropped; AVAILABLE ones stay.
        for (AmoebaDevice device : deviceMap.values()) {
            if (device.getState() == CommonDevice.DeviceState.DISCONNECTED) {
                deviceMap.remove(device.getDeviceId());
            }
        }
        updateDeviceList();
    }

    public void stopHotspotScan() {
        if (wifiNetwork != null) {
            wifiNetwork.stopDiscovery();
        }
    }

    public void setAdvertising(boolean device, boolean lan) {
        // The discoverable flag is reported through shareSettings. When visibility is on,
        // Bluetooth discovery is cancelled and the HMS advertisement is broadcast if HMS is
        // enabled; when it is off, all Bluetooth links are dropped and the broadcast stops.
        shareSettings.setDiscoverable(device);
        if (device) {
            BluetoothController.getInstance().cancelDiscovery();
            if (hmsNearbyNetwork != null && AppConfig.hmsEnabled) {
                hmsNearbyNetwork.startBroadcast(selfDevice.buildAdvertisement());
            }
        } else {
            BluetoothController.getInstance().disconnectAll();
            if (hmsNearbyNetwork != null) {
                hmsNearbyNetwork.stopBroadcast();
            }
        }
        // The LAN hello is sent whenever lan is true, whatever the value of device.
        if (lan && peerNetwork != null) {
            peerNetwork.sendHello();
        }
    }

    public void createGroup(boolean autoCreate, boolean persistent, StatusListener listener) {
        if (wifiDirectNetwork != null) {
            wifiDirectNetwork.createGroup(autoCreate, listener);
        }
    }

    public void dismissGroup() {
        if (wifiDirectNetwork != null) {
            wifiDirectNetwork.resetGroup();
        }
    }

    public void startWifiHotspot(boolean needPassword, boolean use5g, StatusListener listener) {
        if (wifiNetwork != null) {
            wifiNetwork.startHotspot(needPassword, use5g, listener);
        }
    }

    public void stopWifiHotspot() {
        if (wifiNetwork != null) {
            wifiNetwork.stopHotspot();
        }
    }

    // ---------------------------------------------------------------- connections

    public void connectDevice(AmoebaDevice dev, StatusListener listener, NetworkTypeListener networkTypeListener) {
        // A device already known is used with its stored state. An unknown one is added as passed,
        // so it can be connected before discovery found it.
        AmoebaDevice device = deviceMap.get(dev.getDeviceId());
        if (device == null) {
            device = dev;
            deviceMap.put(dev.getDeviceId(), dev);
        }
        CommonDevice.ConnectionType type = device.resolveConnectionType();
        // When no transport resolves but the device has an SSID, the stored connection type
        // decides, which normally ends in the Wi-Fi branch below.
        if (type == CommonDevice.ConnectionType.NONE && !TextUtils.isEmpty(device.getSsid())) {
            type = device.getConnectionType();
        }
        if (networkTypeListener != null) {
            networkTypeListener.onNetworkType(type.name());
        }
        switch (type) {
            case LAN:
                device.setState(CommonDevice.DeviceState.CONNECTING);
                // The LAN hello carries this device's name and avatar checksum in item.name and
                // item.size; onJoinGroupAck on the receiving side reads them from the same fields.
                ShareMessage hello = new ShareMessage(selfDevice.getDeviceId());
                hello.item.name = selfDevice.getName();
                hello.item.size = selfDevice.getChecksum();
                // Success is decided by the send alone: the device is LAN_CONNECTED as soon as the
                // hello is written. A send failure, or no PeerNetwork, reports state -1.
                if (peerNetwork != null && peerNetwork.sendToPeer(hello, device)) {
                    device.setState(CommonDevice.DeviceState.LAN_CONNECTED);
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else if (listener != null) {
                    listener.onStateChanged(-1);
                }
                break;
            case HMS_NEARBY:
                // Connects through the HMS endpoint id, not the app's device id. The outcome is
                // reported to listener by HmsNearbyManager.
                HmsNearbyManager.getInstance().connectTo(device.hmsNearbyId, listener);
                break;
            case BLUETOOTH:
                BluetoothController.getInstance().makeDiscoverable(device);
                break;
            default:
                // Any other type, including NONE, joins the device's Wi-Fi network with its stored
                // SSID and password.
                connect(device.getSsid(), device.getPassword(), listener);
                break;
        }
        // Pushed after the switch, so the LAN state change is visible at once. The other branches
        // report their changes later through their own callbacks.
        updateDeviceList();
    }

    public void connect(String ssid, StatusListener listener, NetworkTypeListener networkTypeListener) {
        // The password is taken from the device with that SSID. An unknown SSID is joined with an
        // empty password, and the type is always reported as WIFI_HOTSPOT.
        AmoebaDevice device = findBySsid(ssid);
        if (networkTypeListener != null) {
            networkTypeListener.onNetworkType(CommonDevice.ConnectionType.WIFI_HOTSPOT.name());
        }
        connect(ssid, device != null ? device.getPassword() : "", listener);
    }

    private void connect(String ssid, String password, StatusListener listener) {
        if (wifiNetwork != null) {
            wifiNetwork.connect(ssid, password, listener);
        } else if (listener != null) {
            listener.onStateChanged(-1);
        }
    }

    public void disconnect() {
        // Every connected device loses its LAN channel and its HMS endpoint and becomes
        // DISCONNECTED. The devices stay in deviceMap.
        for (AmoebaDevice device : getConnectedDevices()) {
            if (peerNetwork != null) {
                peerNetwork.removeConnection(device.getDeviceId());
            }
            if (!TextUtils.isEmpty(device.hmsNearbyId)) {
                HmsNearbyManager.getInstance().disconnect(device.hmsNearbyId);
            }
            device.setState(CommonDevice.DeviceState.DISCONNECTED);
        }
        if (wifiNetwork != null) {
            wifiNetwork.disconnect();
        }
        updateDeviceList();
    }

    public void connectBluetooth(String name, String address) {
        for (AmoebaDevice device : deviceMap.values()) {
            // A Bluetooth address already in the map is ignored, so repeated discovery of one
            // device adds nothing.
            if (address.equals(device.bluetoothAddress)) {
                return;
            }
        }
        // The Bluetooth name is parsed as a connect string. For example, "id+name+a" gives device
        // id "id", name "name" and the avatar from "a"; an entry with the same id is replaced.
        AmoebaDevice device = parseConnectString(name);
        device.bluetoothAddress = address;
        device.setConnectionType(CommonDevice.ConnectionType.BLUETOOTH);
        deviceMap.put(device.getDeviceId(), device);
        updateDeviceList();
    }

    public void onDeviceDisconnected(String id, boolean online) {
        AmoebaDevice device = deviceMap.get(id);
        if (device == null) {
            return;
        }
        // A device still online only falls back to AVAILABLE and keeps its LAN channel. An offline
        // one becomes DISCONNECTED and its channel is removed.
        device.setState(online ? CommonDevice.DeviceState.AVAILABLE : CommonDevice.DeviceState.DISCONNECTED);
        if (!online && peerNetwork != null) {
            peerNetwork.removeConnection(id);
        }
        updateDeviceList();
    }

    public void switchBluetoothToWifi(String host) {
        for (AmoebaDevice device : deviceMap.values()) {
            // Every device whose host matches has its transfers resumed by AppService, now over
            // the Wi-Fi path.
            if (host.equals(device.getHost())) {
                AppService.getInstance().resumeResource(device.getDeviceId());
            }
        }
    }

    public void resetConnections() {
        if (peerNetwork != null) {
            // The keys are copied before the map is cleared, so every LAN channel is removed
            // first.
            for (String id : new ArrayList<>(deviceMap.keySet())) {
                peerNetwork.removeConnection(id);
            }
        }
        deviceMap.clear();
        updateDeviceList();
    }

    public void updateDeviceHeartbeat(String clientId) {
        if (clientId == null) {
            return;
        }
        // Only known devices are touched, and the list is not pushed, because a heartbeat changes
        // nothing the listeners show.
        AmoebaDevice device = deviceMap.get(clientId);
        if (device != null) {
            device.lastSeenTime = System.currentTimeMillis();
        }
    }

    // ---------------------------------------------------------------- LAN TCP channel (9455)

    public void onLanSocketConnected(Socket socket) {
        // Sockets opened by the LAN scanner are consumed by handleScannerSocket. Any other
        // incoming socket is registered with no device attached.
        if (peerNetwork == null || peerNetwork.handleScannerSocket(socket)) {
            return;
        }
        peerNetwork.onSocketConnected(socket, null);
    }

    /**
     * A peer identified itself on the TCP channel: it becomes a connected LAN device.
     */
    public void onJoinGroupAck(ShareMessage msg, Socket socket) {
        // An unknown sender is added here, so a peer can connect over TCP without having been
        // discovered first.
        AmoebaDevice device = deviceMap.get(msg.clientId);
        if (device == null) {
            device = new AmoebaDevice();
            device.setDeviceId(msg.clientId);
            deviceMap.put(msg.clientId, device);
        }
        device.setName(msg.item.name);
        // The avatar checksum travels in item.size, as connectDevice sends it.
        device.setChecksum(msg.item.size);
        // With a null socket, as from onAck, the host and the TCP registration are left as they
        // were.
        if (socket != null && socket.getInetAddress() != null) {
            device.setHost(socket.getInetAddress().getHostAddress());
        }
        device.setConnectionType(CommonDevice.ConnectionType.LAN);
        device.setState(CommonDevice.DeviceState.CONNECTED);
        device.lastSeenTime = System.currentTimeMillis();
        if (peerNetwork != null && socket != null) {
            peerNetwork.onSocketConnected(socket, device);
        }
        // Listeners get onDeviceInfo before the list push.
        for (EventListener2 l : eventListeners) {
            l.onDeviceInfo(device);
        }
        updateDeviceList();
    }

    public void onAck(ShareMessage msg) {
        onJoinGroupAck(msg, null);
    }

    public void onLanMessage(DeviceInfoMessage msg, Socket socket) {
        AmoebaDevice device = deviceMap.get(msg.clientId);
        if (device == null) {
            device = new AmoebaDevice();
            device.setDeviceId(msg.clientId);
            deviceMap.put(msg.clientId, device);
        }
        device.setName(msg.item.name);
        device.setChecksum(msg.item.size);
        if (socket != null && socket.getInetAddress() != null) {
            // The peer's socket address goes to lanId, not host. sendJson reads lanId when
            // choosing between LAN and HMS.
            device.lanId = socket.getInetAddress().getHostAddress();
        }
        try {
            // Only the keys present are applied. Malformed JSON is logged, but the name, checksum
            // and timestamp are still updated.
            JSONObject jo = new JSONObject(msg.json);
            if (jo.has("pt")) {
                device.osType = jo.getString("pt");
            }
            if (jo.has("nearbyShare")) {
                device.updateCounts(jo.getString("nearbyShare"));
            }
            if (jo.has("preview")) {
                device.updateShareNames(jo.getString("preview"));
            }
        } catch (JSONException e) {
            AlogLogger.info(TAG, "device info: " + e);
        }
        device.lastSeenTime = System.currentTimeMillis();
        updateDeviceList();
    }

    public void onLanSocket(String id, int type, Socket socket) {
        if (peerNetwork != null) {
            peerNetwork.onSocketError(id, type, socket);
        }
    }

    public void onShareBroadcast(FileListMessage msg) {
        // A file list from a sender not in deviceMap is ignored.
        AmoebaDevice device = deviceMap.get(msg.clientId);
        if (device == null) {
            return;
        }
        // The previous list is replaced as a whole, keyed by share id, so of two items with the
        // same id the later one wins.
        device.shareItems.clear();
        for (MediaItem item : msg.files) {
            device.shareItems.put(item.shareId, item);
        }
        device.refreshShareUrls();
        // the peer's share list page (DeviceShareListActivity.onDeviceInfo) reads it as the device's resources
        device.resources.clear();
        device.resources.putAll(device.shareItems);
        for (EventListener2 l : eventListeners) {
            l.onDeviceInfo(device);
        }
        updateDeviceList();
    }

    // ---------------------------------------------------------------- sending

    /**
     * Registers every item on the web server and sends the list to the connected devices. The
     * peers then pull each file from http://host:23333/amoeba_share/id.
     */
    /**
     * The caller passes the receiving device's id and an optional chat message.
     */
    public void sendFileList(List<MediaItem> list, String deviceId, String message, Object source, String key) {
        // The list id given as key serves as the session id, and the receiving device's id as
        // clientId.
        ShareRequest request = new ShareRequest();
        request.sessionId = key;
        request.clientId = deviceId;
        request.senderName = selfDevice.getName();
        request.chatMessage = message;
        request.transferSource = "app";
        request.isReceive = false;
        String host = groupInfo.address.length() > 0 ? groupInfo.address : "127.0.0.1";
        JSONObject json = new JSONObject();
        try {
            JSONArray files = new JSONArray();
            for (MediaItem item : list) {
                // parseFolder fills parsedPath, which a folder item sends as dirJson.
                item.parseFolder();
                String shareId = AppService.getInstance().registerContent(item, false);
                // Each file gets a freshly generated resource id besides its share id. Progress
                // and result calls find the file by that resource id.
                ResourceData data = new ResourceData(item, StoragePaths.generateId());
                data.shareId = shareId;
                data.uri = "http://" + host + ":23333/amoeba_share/" + shareId;
                request.resources.add(data);
                JSONObject file = new JSONObject();
                file.put("shareId", shareId);
                file.put("resourceId", data.resourceId);
                file.put("filename", item.displayName);
                file.put("filesize", item.size);
                file.put("uri", data.uri);
                file.put("thumbUri", ShareWebServer.buildThumbUrl(host, shareId));
                file.put("type", item.mediaType);
                file.put("artist", item.artist);
                file.put("duration", item.duration);
                file.put("protocol", item.protocol.name());
                if ("folder".equals(item.mediaType)) {
                    file.put("dirJson", item.parsedPath);
                }
                files.put(file);
            }
            json.put("type", "list");
            json.put("listId", key);
            json.put("needConnect", false);
            json.put("fromName", selfDevice.getName());
            if (!TextUtils.isEmpty(message)) {
                json.put("message", message);
            }
            json.put("sp", SdkUtils.getSp());
            json.put("files", files);
        } catch (JSONException e) {
            // On a JSON error nothing is stored and no listener is told. Items already registered
            // with AppService stay registered.
            AlogLogger.error(TAG, "sendFileList: " + e);
            return;
        }
        // Request and source are stored before the send, so a reply arriving right away finds
        // them.
        sendingLists.put(key, request);
        listSources.put(key, source);
        AmoebaDevice device = deviceId != null ? deviceMap.get(deviceId) : null;
        // A missing or unknown deviceId, or a failed send, removes the entries again and reports
        // FAIL_NETWORK with the caller's source.
        if (device == null || !sendJson(json, device)) {
            sendingLists.remove(key);
            listSources.remove(key);
            for (EventListener2 l : eventListeners) {
                l.onComplete(source, request, EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_NETWORK);
            }
        }
    }

    private boolean sendJson(JSONObject json, AmoebaDevice device) {
        JsonMessage msg = new JsonMessage(selfDevice.getDeviceId());
        msg.to = device.getDeviceId();
        msg.msg = json.toString();
        // HMS Nearby is chosen only when the device has an HMS endpoint and neither a host nor a
        // lanId; otherwise PeerNetwork carries the message. With no PeerNetwork, the result is
        // false.
        if (!TextUtils.isEmpty(device.hmsNearbyId) && device.getHost().length() == 0 && device.lanId.length() == 0) {
            return HmsNearbyManager.getInstance().sendTo(msg, device.hmsNearbyId);
        }
        return peerNetwork != null && peerNetwork.sendToPeer(msg, device);
    }

    private void sendJsonTo(String deviceId, JSONObject json) {
        AmoebaDevice device = deviceMap.get(deviceId);
        // A message for an unknown device is dropped, and the send result is not checked.
        if (device != null) {
            sendJson(json, device);
        }
    }

    /** The web share's whole selection: listed on the page; what it held before and no longer does leaves it. */
    public void shareFile(List<MediaItem> list) {
        List<String> picked = new ArrayList<>();
        for (MediaItem item : list) {
            // Each item is registered again, and its share id is written back into the item.
            item.shareId = AppService.getInstance().registerContent(item, true);
            picked.add(item.shareId);
        }
        // For example, with webShares [a, b] and a new pick of [b, c], a is unregistered unless
        // the nearby share zone also holds it. webShares then becomes [b, c].
        for (String id : webShares) {
            // a file the share zone also shares stays registered for it
            if (!picked.contains(id) && !selfDevice.resources.containsKey(id)) {
                AppService.getInstance().unregisterContent(id);
            }
        }
        webShares.clear();
        webShares.addAll(picked);
    }

    public void shareFileNearby(List<MediaItem> list) {
        // The old ids are copied before the map is cleared, so they can be compared with the new
        // selection.
        List<String> previous = new ArrayList<>(selfDevice.resources.keySet());
        selfDevice.resources.clear();
        for (MediaItem item : list) {
            item.shareId = AppService.getInstance().registerContent(item, true);
            selfDevice.resources.put(item.shareId, item);
        }
        // Mirrors shareFile: an old id is unregistered only if neither the new selection nor the
        // web share still holds it.
        for (String id : previous) {
            // a file the web share also shares stays registered for it
            if (!selfDevice.resources.containsKey(id) && !webShares.contains(id)) {
                AppService.getInstance().unregisterContent(id);
            }
        }
    }

    public void queryFileNearby(String ip, StatusListener listener, boolean byIp) {
        JSONObject json = new JSONObject();
        try {
            // Selects the request type: queryFileByIp when byIp is set, otherwise queryFile.
            json.put("type", byIp ? "queryFileByIp" : "queryFile");
        } catch (JSONException ignored) {
        }
        if (peerNetwork != null) {
            JsonMessage msg = new JsonMessage(selfDevice.getDeviceId());
            msg.msg = json.toString();
            // The ip argument serves as the target id for PeerNetwork. A successful write counts
            // as connected; a failed write, or no PeerNetwork, reports state -1.
            if (peerNetwork.sendToId(msg, ip)) {
                if (listener != null) {
                    listener.onConnected();
                }
                return;
            }
        }
        if (listener != null) {
            listener.onStateChanged(-1);
        }
    }

    public void queryFileByIp(String ip) {
        queryFileNearby(ip, null, true);
    }

    /**
     * Answers a query with the list of files this device shares nearby.
     */
    public void sendShareList(String from, String to, String remoteClientId, String fromDevice, boolean byIp) {
        FileListMessage msg = new FileListMessage(selfDevice.getDeviceId());
        for (MediaItem item : selfDevice.resources.values()) {
            // Copies are sent without the local data of the originals. clientId carries the
            // relative web path /amoeba_share/ plus the share id, which downloadFile later uses as
            // the file's uri.
            MediaItem copy = new MediaItem(item.mediaType, item.displayName, item.size, item.path, null);
            copy.shareId = item.shareId;
            copy.clientId = "/amoeba_share/" + item.shareId;
            msg.files.add(copy);
        }
        AmoebaDevice device = deviceMap.get(from);
        // A sender known in deviceMap is answered over PeerNetwork. Otherwise a non-empty
        // fromDevice is answered over HMS Nearby, and with neither the query goes unanswered.
        if (device != null && peerNetwork != null) {
            peerNetwork.sendToPeer(msg, device);
        } else if (!TextUtils.isEmpty(fromDevice)) {
            HmsNearbyManager.getInstance().sendTo(msg, fromDevice);
        }
    }

    public void sendLiveReply(String to, boolean connect, boolean accept) {
        JSONObject json = new JSONObject();
        try {
            // connect chooses between a "live" request and a "livereply" answer. result is 1 for
            // accept and 0 for refuse.
            json.put("type", connect ? "live" : "livereply");
            json.put("result", accept ? 1 : 0);
        } catch (JSONException ignored) {
        }
        sendJsonTo(to, json);
    }

    public void onHmsConnectAction(String from, String to, String remoteClientId, String fromDevice, String action) {
        AlogLogger.info(TAG, "hms connect action " + action + " from " + fromDevice);
        // Only the actions "connect" and "disconnect" with a non-empty HMS endpoint id are acted
        // on; anything else is only logged.
        if ("connect".equals(action) && !TextUtils.isEmpty(fromDevice)) {
            HmsNearbyManager.getInstance().requestConnect(fromDevice);
        } else if ("disconnect".equals(action) && !TextUtils.isEmpty(fromDevice)) {
            HmsNearbyManager.getInstance().disconnect(fromDevice);
        }
    }

    // ---------------------------------------------------------------- receiving

    /**
     * A peer offered a file list: every listener is asked (onDeviceUpdate) to accept it with
     * AmoebaClient.downloadFileList or to refuse it with AmoebaClient.cancelFileList.
     */
    public void addFileList(ShareRequest request, String fromDevice) {
        // Stored by session id, so an offer repeating an id replaces the earlier one. Listeners
        // are asked only after the notification is shown.
        receivingLists.put(request.sessionId, request);
        ServiceNotifier.getInstance().notifyNewFile(request);
        for (EventListener2 l : eventListeners) {
            l.onDeviceUpdate(request);
        }
    }

    public void onFileListFailed(ShareRequest request) {
        JSONObject json = new JSONObject();
        try {
            // The sender is told the list failed for lack of free space. Local listeners get the
            // same result with a null source.
            json.put("type", "list_fail");
            json.put("listId", request.sessionId);
            json.put("reason", EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FREE_SPACE.name());
        } catch (JSONException ignored) {
        }
        sendJsonTo(request.clientId, json);
        for (EventListener2 l : eventListeners) {
            l.onComplete(null, request, EventListener2.ResourceResult2.RESOURCE_RESULT_FAIL_FREE_SPACE);
        }
    }

    public void downloadFileList(ShareRequest request) {
        // A list already known keeps its stored object in the map, but AppService starts the
        // request that was passed in.
        ShareRequest known = receivingLists.get(request.sessionId);
        if (known == null) {
            receivingLists.put(request.sessionId, request);
        }
        // The speed baseline restarts at zero bytes, so the first progress report measures from
        // here.
        lastSpeedTime = System.currentTimeMillis();
        lastSpeedBytes = 0;
        AppService.getInstance().startList(request);
    }

    public void downloadFile(MediaItem item, Object source, String sign) {
        ShareRequest request = new ShareRequest();
        // sign serves as both the list id and the file's resource id, so progress for sign finds
        // this request.
        request.sessionId = sign;
        request.isReceive = true;
        ResourceData data = new ResourceData(item, sign);
        // The uri is the relative share path from the file's clientId, and allocateFilePath
        // chooses where the file is saved locally.
        data.uri = item.clientId;
        data.type = item.mediaType;
        data.displayName = item.displayName;
        SdkUtils.allocateFilePath(data);
        request.resources.add(data);
        // No clientId is set, so notifyProgress and sendFileResult send nothing to the peer for
        // this download.
        receivingLists.put(sign, request);
        listSources.put(sign, source);
        AppService.getInstance().startList(request);
    }

    /**
     * Refuses or cancels a list: the peer is told, local downloads stop and listeners get the
     * result.
     */
    public void cancelDownloadFileList(String sign, EventListener2.ResourceResult2 result) {
        // Receiving lists are searched first, then sending lists, so one call works for both
        // sides.
        ShareRequest request = receivingLists.remove(sign);
        if (request == null) {
            request = sendingLists.remove(sign);
        }
        // The pause is requested even for an unknown id; only then does the method return.
        AppService.getInstance().pauseResource(sign);
        if (request == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "list_fail");
            json.put("listId", sign);
            json.put("reason", result.name());
        } catch (JSONException ignored) {
        }
        // The peer gets list_fail with the result's name as reason, and the source removed here
        // goes with onComplete.
        sendJsonTo(request.clientId, json);
        Object source = listSources.remove(sign);
        for (EventListener2 l : eventListeners) {
            l.onComplete(source, request, result);
        }
    }

    public void cancelDownloadFile(String peerId, EventListener2.ResourceResult2 result, boolean notify) {
        // The values are copied, because cancelDownloadFileList removes entries while the loop
        // runs. Only incoming lists from that peer are cancelled.
        for (ShareRequest request : new ArrayList<>(receivingLists.values())) {
            if (peerId.equals(request.clientId)) {
                cancelDownloadFileList(request.sessionId, result);
            }
        }
    }

    public void onListFailed(String listId, EventListener2.ResourceResult2 result) {
        // Unlike cancelDownloadFileList, nothing is sent back to the peer and no transfer record
        // is saved.
        ShareRequest request = sendingLists.remove(listId);
        if (request == null) {
            request = receivingLists.remove(listId);
        }
        if (request != null) {
            Object source = listSources.remove(listId);
            for (EventListener2 l : eventListeners) {
                l.onComplete(source, request, result);
            }
        }
    }

    public void addFileResource(ResourceData data) {
        for (EventListener2 l : eventListeners) {
            l.onPeerUpdate(data);
        }
    }

    public void addFileResourceByDevice(ResourceData data, String deviceId) {
        // An unknown device id leaves the share items alone; only the list is pushed.
        AmoebaDevice device = deviceMap.get(deviceId);
        if (device != null) {
            MediaItem item = new MediaItem(data.type, data.displayName, data.length, data.pathName, null);
            item.shareId = data.shareId;
            item.clientId = data.uri;
            device.shareItems.put(data.shareId, item);
        }
        updateDeviceList();
    }

    public void addNearbyFileResource(ResourceData data) {
        // a nearby peer downloading from my share zone: the records show it as a "share" list
        AmoebaDevice peer = data.clientId == null ? null : deviceMap.get(data.clientId);
        // The record is saved only for nearby-share downloads by a peer known in deviceMap. The
        // listeners are told either way.
        if (data.nearbyShare && peer != null) {
            TransferRecordManager.getInstance().saveShareTransfer(data, peer);
        }
        for (EventListener2 l : eventListeners) {
            l.onPeerUpdate(data);
        }
    }

    // ---------------------------------------------------------------- progress and results

    /**
     * Progress of one file, reported on the receiving side by the download tasks and on the
     * sending side by the peer's file_progress messages. A file that reaches its length is done.
     */
    public void onFileProgress(String resourceId, long done, long total, boolean summary) {
        // The list is found by scanning every list's files for resourceId, receiving lists first.
        // A resource in no list is ignored.
        ShareRequest request = findList(resourceId);
        if (request == null) {
            return;
        }
        ResourceData data = findResource(request, resourceId);
        if (data != null) {
            data.downloadedBytes = done;
        }
        // Per-file progress goes only to the listeners of incoming lists; both sides get the list
        // totals below.
        if (receivingLists.containsKey(request.sessionId)) {
            // the download panels count a file's bytes from this call
            Object source = listSources.get(request.sessionId);
            for (EventListener2 l : eventListeners) {
                l.onTransferProgress(source, resourceId, done, total);
            }
        }
        reportListProgress(request);
        // A file is done when done reaches its length. For example, with length 1000 and done
        // 1000, an incoming list reports success for the file, tells the sender, and finishes if
        // every file is complete.
        if (data == null || done < data.length) {
            return;
        }
        if (receivingLists.containsKey(request.sessionId)) {
            notifyResourceResult(resourceId, EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
            sendFileResult(resourceId, EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
            notifyListResult(request.sessionId, EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
        } else if (allDone(request)) {
            finishList(request, EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS, sendingLists);
        }
    }

    /**
     * Download progress on the receiving side: reported to the listeners and to the sender.
     */
    public void notifyProgress(String resourceId, long done, long total, boolean networkRate) {
        ShareRequest request = findList(resourceId);
        if (request == null) {
            return;
        }
        // Lists without a clientId, such as single downloads from downloadFile, report progress
        // only locally.
        if (request.clientId != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", "file_progress");
                json.put("resourceId", resourceId);
                json.put("progress", done);
                json.put("length", total);
            } catch (JSONException ignored) {
            }
            sendJsonTo(request.clientId, json);
        }
        onFileProgress(resourceId, done, total, networkRate);
    }

    private static boolean allDone(ShareRequest request) {
        // A zero-length file counts as done from the start, and a list with no files is done at
        // once.
        for (ResourceData r : request.resources) {
            if (r.downloadedBytes < r.length) {
                return false;
            }
        }
        return true;
    }

    private void reportListProgress(ShareRequest request) {
        long done = 0;
        long total = 0;
        for (ResourceData r : request.resources) {
            done += r.downloadedBytes;
            total += r.length;
        }
        long now = System.currentTimeMillis();
        int speed = 0;
        if (now > lastSpeedTime) {
            // Speed is bytes per millisecond since the previous report. For example, 500,000 more
            // bytes after 250 ms gives 2000. Two reports in the same millisecond give 0.
            speed = (int) ((done - lastSpeedBytes) / (now - lastSpeedTime));
        }
        // The baseline moves on every report, whichever list the report belongs to.
        lastSpeedTime = now;
        lastSpeedBytes = done;
        ServiceNotifier.getInstance().updateProgress(done, total);
        Object source = listSources.get(request.sessionId);
        for (EventListener2 l : eventListeners) {
            l.onProgress(source, request, done, total, speed);
        }
    }

    public void onFileFailed(String resourceId, EventListener2.ResourceResult2 result) {
        ShareRequest request = findList(resourceId);
        if (request == null) {
            return;
        }
        ResourceData data = findResource(request, resourceId);
        if (data != null) {
            for (EventListener2 l : eventListeners) {
                l.onPeerResult(data, result);
            }
        }
        // Only outgoing lists can be finished here; an incoming list is finished by
        // notifyListResult.
        if (sendingLists.containsKey(request.sessionId)) {
            boolean finished = true;
            for (ResourceData r : request.resources) {
                // The failing file itself is left out of the check, so a list whose other files
                // are complete finishes with this file's result. For example, with three files of
                // which two are done, a failure of the third finishes the list with that failure.
                if (r.downloadedBytes < r.length && r != data) {
                    finished = false;
                }
            }
            if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS && data != null) {
                data.downloadedBytes = data.length;
            }
            if (finished) {
                finishList(request, result, sendingLists);
            }
        }
    }

    public void notifyResourceResult(String resourceId, EventListener2.ResourceResult2 result) {
        ShareRequest request = findList(resourceId);
        if (request == null) {
            return;
        }
        ResourceData data = findResource(request, resourceId);
        if (data != null) {
            // Success marks the file complete, so notifyListResult and allDone count it even if
            // the last progress report fell short.
            if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
                data.downloadedBytes = data.length;
            }
            for (EventListener2 l : eventListeners) {
                l.onPeerResult(data, result);
            }
        }
    }

    public void notifyTransferResult(String resourceId, EventListener2.ResourceResult2 result) {
        // Only the peer is told; the local listeners and the list are left as they are.
        sendFileResult(resourceId, result);
    }

    /**
     * The list is done once every file has a result: listeners get onComplete and the list is
     * saved to the history.
     */
    public void notifyListResult(String listId, EventListener2.ResourceResult2 result) {
        // Only incoming lists are finished here; an unknown or outgoing list id does nothing.
        ShareRequest request = receivingLists.get(listId);
        if (request == null) {
            return;
        }
        // Success is accepted only when every file's downloadedBytes equals its length; otherwise
        // the call returns and a later call finishes the list. Any other result finishes it at
        // once.
        if (result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS) {
            for (ResourceData r : request.resources) {
                if (r.downloadedBytes != r.length) {
                    return;
                }
            }
        }
        finishList(request, result, receivingLists);
    }

    private void finishList(ShareRequest request, EventListener2.ResourceResult2 result, Map<String, ShareRequest> lists) {
        // Removing first makes a second finish of the same list return here, so the record and
        // onComplete happen once.
        if (lists.remove(request.sessionId) == null) {
            return;
        }
        AmoebaDevice peer = request.clientId != null ? deviceMap.get(request.clientId) : null;
        if (peer == null) {
            peer = new AmoebaDevice();
            peer.setDeviceId(request.clientId != null ? request.clientId : "unknown");
            peer.setName(request.senderName != null ? request.senderName : "");
        }
        TransferRecordManager.getInstance().saveTransferTask(request, peer);
        ServiceNotifier.getInstance().finishTransfer(result == EventListener2.ResourceResult2.RESOURCE_RESULT_SUCCESS);
        Object source = listSources.remove(request.sessionId);
        for (EventListener2 l : eventListeners) {
            l.onComplete(source, request, result);
        }
    }

    public void sendFileResult(String resourceId, EventListener2.ResourceResult2 result) {
        ShareRequest request = findList(resourceId);
        // Lists without a peer, such as single downloads, send nothing.
        if (request == null || request.clientId == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "file_result");
            json.put("resourceId", resourceId);
            json.put("result", result.name());
        } catch (JSONException ignored) {
        }
        sendJsonTo(request.clientId, json);
    }

    public void notifyFileResult(String path, String name, EventListener2.ResourceResult2 result) {
        for (EventListener2 l : eventListeners) {
            l.onResult(name, path, result);
        }
    }

    public void notifyLiveError(EventListener2.LiveError error) {
        for (EventListener2 l : eventListeners) {
            l.setPanelState(error);
        }
    }

    private ShareRequest findList(String resourceId) {
        // Receiving lists are searched before sending lists, so a resource id present in both
        // resolves to the incoming list.
        for (Map<String, ShareRequest> lists : java.util.Arrays.asList(receivingLists, sendingLists)) {
            for (ShareRequest request : lists.values()) {
                if (findResource(request, resourceId) != null) {
                    return request;
                }
            }
        }
        return null;
    }

    private static ResourceData findResource(ShareRequest request, String resourceId) {
        for (ResourceData r : request.resources) {
            // A null resourceId matches nothing.
            if (resourceId != null && resourceId.equals(r.resourceId)) {
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- content registry

    /**
     * Tags a resource with its origin (e.g. "Remote" for files offered by a peer).
     */
    public void registerResource(String key, Object obj) {
        registeredResources.put(key, obj);
    }

    /**
     * Tags a list with its origin; the tag is handed to the listeners as the source of the list's
     * progress and result, as the source given to sendFileList is for sent lists.
     */
    public void registerResourceList(String key, Object obj) {
        registeredResources.put(key, obj);
        listSources.put(key, obj);
    }

    public void stopResource(String key) {
        registeredResources.remove(key);
    }

    // ---------------------------------------------------------------- radio callbacks

    public void onHotspotCreated(String ssid, String password, String ip) {
        // The hotspot's SSID and password become this device's, its IP becomes the group address
        // used in share URLs, and every listener gets the enabled settings.
        selfDevice.setSsidAndPassword(ssid, password);
        groupInfo.address = ip != null ? ip : "";
        shareSettings.setKey(ssid, password);
        shareSettings.setEnabled(true);
        for (SystemListener l : systemListeners) {
            l.onWifiInfo(shareSettings);
        }
    }

    public void onHotspotDisconnected() {
        shareSettings.setEnabled(false);
        for (SystemListener l : systemListeners) {
            l.onWifiInfo(shareSettings);
        }
    }

    /**
     * A peer's connect string, e.g. "DIRECT-xy+pass+id+name+a" seen by DNS-SD or in a list.
     */
    public void onHotspotDiscovered(String connectInfo, CommonDevice.ConnectionType type, String remoteClientId) {
        // A known device keeps its type and other fields; only its SSID, password and last-seen
        // time are updated. A new device is added with the given type.
        AmoebaDevice device = parseConnectString(connectInfo);
        device.setConnectionType(type);
        AmoebaDevice known = deviceMap.get(device.getDeviceId());
        if (known != null) {
            known.setSsidAndPassword(device.getSsid(), device.getPassword());
            known.lastSeenTime = System.currentTimeMillis();
        } else {
            deviceMap.put(device.getDeviceId(), device);
        }
        updateDeviceList();
    }

    private static AmoebaDevice parseConnectString(String connectInfo) {
        AmoebaDevice device = new AmoebaDevice();
        // Fields are separated by literal '+' characters, so a name containing '+' is split.
        String[] parts = connectInfo == null ? new String[0] : connectInfo.split("\\+");
        // For example, "DIRECT-xy+pass+id+name+a" gives SSID DIRECT-xy, password pass, device id
        // id, name name and the avatar from a.
        if (parts.length >= 5 && (parts[0].startsWith("AndroidShare") || parts[0].startsWith("DIRECT-"))) {
            device.setSsidAndPassword(parts[0], parts[1]);
            device.setDeviceId(parts[2]);
            device.setName(parts[3]);
            device.setChecksum(SdkUtils.avatarCharToId(parts[4]));
        } else if (parts.length >= 4) {
            device.setSsidAndPassword(parts[0], parts[1]);
            device.setDeviceId(parts[0]);
            device.setName(parts[2]);
            device.setChecksum(SdkUtils.avatarCharToId(parts[3]));
        } else if (parts.length == 3) {
            device.setDeviceId(parts[0]);
            device.setName(parts[1]);
            device.setChecksum(SdkUtils.avatarCharToId(parts[2]));
        } else {
            // Anything else, including a null string, becomes both the id and the name.
            device.setDeviceId(connectInfo);
            device.setName(connectInfo);
        }
        return device;
    }

    private AmoebaDevice findBySsid(String ssid) {
        for (AmoebaDevice device : deviceMap.values()) {
            if (ssid != null && ssid.equals(device.getSsid())) {
                return device;
            }
        }
        return null;
    }

    public void onWifiConnected(String ssid, String bssid, String address, String gateway) {
        groupInfo.address = address != null ? address : "";
        // Quotes are removed from the SSID before the lookup, because it can arrive quoted.
        AmoebaDevice device = findBySsid(ssid != null ? ssid.replace("\"", "") : null);
        if (device != null) {
            // The gateway is the device's host, and a ShareMessage with only this device's id is
            // sent to it.
            device.setHost(gateway);
            device.setState(CommonDevice.DeviceState.CONNECTED);
            if (peerNetwork != null) {
                peerNetwork.sendToPeer(new ShareMessage(selfDevice.getDeviceId()), device);
            }
        }
        updateDeviceList();
    }

    public void onOtherWifiConnected(String ssid, String address, String gateway) {
        groupInfo.address = address != null ? address : "";
        updateDeviceList();
    }

    public void onWifiDisconnected() {
        groupInfo.setAddresses("", "");
        for (AmoebaDevice device : deviceMap.values()) {
            // Only devices reached by Wi-Fi (CONNECTED with an SSID) are dropped. LAN_CONNECTED
            // devices keep their state.
            if (device.getState() == CommonDevice.DeviceState.CONNECTED && device.getSsid().length() > 0) {
                device.setState(CommonDevice.DeviceState.DISCONNECTED);
            }
        }
        updateDeviceList();
    }

    public void onWifiScanResults(List scanResult) {
        // The list is raw, so entries that are not ScanResult are skipped.
        for (Object o : scanResult) {
            if (o instanceof android.net.wifi.ScanResult) {
                String ssid = ((android.net.wifi.ScanResult) o).SSID;
                // Only the app's hotspot SSIDs, recognised by these four prefixes, and not yet
                // known by SSID, are added.
                if (ssid != null && (ssid.startsWith("QYAM") || ssid.startsWith("AMNP")
                        || ssid.startsWith("AM5G") || ssid.startsWith("NP5G")) && findBySsid(ssid) == null) {
                    AmoebaDevice device = new AmoebaDevice();
                    // For example, "QYAM_id_name_x" gives device id "id" and name "name_x"; an
                    // SSID without '_' becomes both id and name.
                    String[] parts = ssid.split("_", 3);
                    device.setDeviceId(parts.length > 1 ? parts[1] : ssid);
                    device.setName(parts.length > 2 ? parts[2] : ssid);
                    device.setSsid(ssid);
                    device.setConnectionType(CommonDevice.ConnectionType.WIFI_HOTSPOT);
                    // Keyed by the parsed id, so an existing device with that id is replaced.
                    deviceMap.put(device.getDeviceId(), device);
                }
            }
        }
        updateDeviceList();
    }

    public void setWifiState(SystemListener.WifiState state) {
        wifiState = state;
        notifyRadioStates();
    }

    public void setBluetoothState(SystemListener.WifiState state) {
        bluetoothState = state;
        notifyRadioStates();
    }

    // listeners read the pair as (bluetooth, wifi)
    private void notifyRadioStates() {
        for (SystemListener l : systemListeners) {
            l.onWifiStateChanged(bluetoothState, wifiState);
        }
    }

    public void setP2pEnabled(boolean enabled) {
        p2pEnabled = enabled;
        notifyP2pState();
    }

    public void notifyP2pState() {
        SystemListener.P2pState state = p2pState();
        for (SystemListener l : systemListeners) {
            l.onP2pStateChanged(state, selfDevice);
        }
    }

    private SystemListener.P2pState p2pState() {
        return p2pEnabled ? SystemListener.P2pState.WIFI_P2P_STATE_ENABLED
                : SystemListener.P2pState.WIFI_P2P_STATE_DISABLED;
    }

    public void notifyGroupReady() {
        // The LAN announce is broadcast first, then every listener gets the current P2P state.
        if (peerNetwork != null) {
            peerNetwork.broadcastAnnounce();
        }
        notifyP2pState();
    }

    public void onThisDeviceChanged(WifiP2pDevice device) {
        if (device != null) {
            selfDevice.setMacAddress(device.deviceAddress);
        }
    }

    public void onGroupInfo(boolean connected, boolean owner, int clients, boolean available) {
        // The group counts as busy while connected with at least one client, and the client count
        // becomes the maximum count.
        shareSettings.setBusy(connected && clients > 0);
        shareSettings.setMaxCount(clients);
        selfDevice.setRole(owner ? CommonDevice.DeviceRole.OWNER : CommonDevice.DeviceRole.CLIENT);
        if (!available) {
            // the group is gone: its network and password no longer stand for this phone
            selfDevice.setSsidAndPassword("", "");
            // Listeners are told only when the group has become unavailable.
            notifyP2pState();
        }
    }

    public void onWifiP2pInfo(WifiP2pInfo info) {
        // Acts only once a group has formed and has an owner address; PeerNetwork is then
        // restarted with this phone's role and that address.
        if (info != null && info.groupFormed && info.groupOwnerAddress != null && peerNetwork != null) {
            if (info.isGroupOwner) {
                // this phone's address in its own group, which web share shows to the browsers
                selfDevice.setHost(info.groupOwnerAddress.getHostAddress());
            }
            peerNetwork.start(info.isGroupOwner, info.groupOwnerAddress);
        }
    }

    public void onPeersChanged(WifiP2pDeviceList peers) {
        // The peer list itself is not read; only the current device list is pushed again.
        updateDeviceList();
    }

    public void onLocationPermission(SystemListener.LocationPermission permission) {
        for (SystemListener l : systemListeners) {
            l.setPanelState(permission);
        }
    }

    public void onHmsDeviceFound(String peer, String id, String name, int avatar, String groupId, String channel) {
        // Keyed by the app's device id. The HMS endpoint id is stored alongside and the type
        // becomes HMS_NEARBY, replacing any earlier type.
        AmoebaDevice device = deviceMap.get(id);
        if (device == null) {
            device = new AmoebaDevice();
            device.setDeviceId(id);
            deviceMap.put(id, device);
        }
        device.hmsNearbyId = peer;
        device.setName(name);
        device.setChecksum(avatar);
        device.setConnectionType(CommonDevice.ConnectionType.HMS_NEARBY);
        updateDeviceList();
    }

    public void onHmsDeviceLost(String peer) {
        for (AmoebaDevice device : deviceMap.values()) {
            if (peer.equals(device.hmsNearbyId)) {
                // The device stays in the map; with its endpoint cleared, sendJson no longer
                // chooses HMS for it.
                device.hmsNearbyId = "";
            }
        }
        updateDeviceList();
    }

    public void onConnectionStateChanged(String peer, CommonDevice.DeviceState state) {
        for (AmoebaDevice device : deviceMap.values()) {
            // Devices are matched by HMS endpoint id; more than one can match.
            if (peer.equals(device.hmsNearbyId)) {
                device.setState(state);
            }
        }
        updateDeviceList();
    }

    // ---------------------------------------------------------------- statistics

    public void trackEvent(String key) {
        // Events are only logged.
        AlogLogger.info(TAG, "event: " + key);
    }

    public void saveTransInfo(String key) {
        Context context = AmoebaService.getContext();
        if (context != null) {
            android.content.SharedPreferences sp = context.getSharedPreferences("TransInfo", Context.MODE_PRIVATE);
            // Increments a per-key counter in the TransInfo preferences; apply() writes in the
            // background. Without a service context nothing is counted.
            sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
        }
    }

    /**
     * Addresses of the Wi-Fi group this device is in: its own address and the broadcast address
     * the LAN announce goes to.
     */
    public static class GroupInfo {
        /**
         * Package-private, so the manager writes address directly when a hotspot or Wi-Fi
         * connection comes up.
         */
        String address = "";
        String broadcastAddress = "";

        public void setAddresses(String address, String broadcastAddress) {
            // Nulls are stored as empty strings, so length checks on the addresses never see null.
            this.address = address != null ? address : "";
            this.broadcastAddress = broadcastAddress != null ? broadcastAddress : "";
        }

        public String getBroadcastAddress() {
            return broadcastAddress;
        }
    }

    /**
     * The LAN client side: drops the TCP channels of devices gone offline and stops the LAN scan.
     */
    public class LanClient {
        /**
         * An inner class, so it works on the manager's own peerNetwork and deviceMap.
         */
        public void disconnect() {
            if (peerNetwork == null) {
                return;
            }
            for (AmoebaDevice device : deviceMap.values()) {
                // Only DISCONNECTED devices lose their LAN channel; they stay in deviceMap.
                if (device.getState() == CommonDevice.DeviceState.DISCONNECTED) {
                    peerNetwork.removeConnection(device.getDeviceId());
                }
            }
        }

        public void stop() {
            if (peerNetwork != null) {
                peerNetwork.stopScanner();
            }
        }
    }
}
