/*
 * Starts, binds and stops AmoebaService and queues API calls onto its thread through post, which
 * waits until WifiDirectManager reports started. start() launches and binds the service and marks
 * it connecting. onServiceConnected then starts the manager in the stored master mode, and post
 * also restarts the manager when the service runs but the manager is stopped. Queued tasks are
 * thin static helpers that forward to WifiDirectManager, BluetoothController, ServiceNotifier,
 * AppService or TransferRecordManager. setParam, loadOctopus and startWebServer skip the queue and
 * run on the caller's thread.
 */
package com.iqiyi.amoeba.sdk.connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.MediaItem;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.listener.DataRepository;
import com.iqiyi.amoeba.sdk.listener.EventListener2;
import com.iqiyi.amoeba.sdk.listener.NetworkTypeListener;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.persistent.TransferRecordManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;

import java.util.List;

/**
 * AmoebaClient is a facade class which provide almost all APIs on discover and connection.
 * AmoebaClient is a single instance, most method calls are dispatched to AmoebaService thread.
 */
public class AmoebaClient implements ServiceConnection {
    private static final AmoebaClient INSTANCE = new AmoebaClient();
    /**
     * Holds the result of bindService in start; stop only unbinds while it is true.
     */
    private boolean bound = false;
    /**
     * True from a successful start until onServiceConnected, or until post sees the service
     * running. While it is true, post keeps retrying tasks instead of dropping them.
     */
    private boolean connecting = false;
    /**
     * The mode passed to WifiDirectManager.start by both applyMode and syncOnConnect.
     */
    private boolean master;

    private AmoebaClient() {}

    // Runs the task on the service thread, retrying every 500 ms while the service is starting.
    private void post(Runnable task) {
        // Example: a task posted right after start() finds connecting true and no running service,
        // so it is retried at 500 ms. If by then the service runs but the manager is not started,
        // applyMode is queued ahead of the retry. The task itself is queued at the first retry
        // that finds isStarted true.
        if (WifiDirectManager.isStarted()) {
            AmoebaService.postTask(task);
            return;
        }
        if (connecting || AmoebaService.isRunning()) {
            // Each retry that finds the manager still not started queues another applyMode, so
            // WifiDirectManager.start can run more than once for one waiting task.
            if (AmoebaService.isRunning()) {
                AlogLogger.info("AMB_SDK_", "restart manager");
                AmoebaService.postTask(this::applyMode);
                connecting = false;
            }
            // Retries have no count limit. They continue as long as the service is connecting or
            // running and the manager is not started.
            AmoebaService.getHandler().postDelayed(() -> retry(task), 500L);
        } else {
            AlogLogger.info("AMB_SDK_", "service stopped!! message lost");
        }
    }

    private void applyMode() {
        WifiDirectManager.getInstance().start(master);
    }

    /**
     * Re-enters post so the started, connecting and running checks are made again against current
     * state.
     */
    private void retry(Runnable task) {
        post(task);
    }

    public static AmoebaClient getInstance() {
        return INSTANCE;
    }

    /**
     * The service is started and bound only when no start is pending and the service is not
     * running. A repeat call just updates master, which takes effect the next time the manager is
     * started.
     */
    public void start(Context ctx, boolean master) {
        if (!connecting && !AmoebaService.isRunning()) {
            AlogLogger.info("AMB_SDK_", "Amoeba Service Start");
            Intent service = new Intent(ctx, AmoebaService.class);
            service.setAction("com.iqiyi.amoeba.sdk.service.START");
            try {
                ctx.startService(service);
            } catch (IllegalStateException e) {
                AlogLogger.info("AMB_SDK_", "Amoeba Service Start Fail");
                return;
            }
            bound = ctx.bindService(service, this, Context.BIND_AUTO_CREATE);
            connecting = true;
        }
        this.master = master;
    }

    /**
     * Shuts the service down before unbinding and stopping it, and ignores any unbind failure. If
     * the service is not yet running, nothing happens and connecting and bound keep their values.
     */
    public void stop(Context ctx) {
        if (AmoebaService.isRunning()) {
            AlogLogger.info("AMB_SDK_", "Amoeba Service Stop");
            AmoebaService.shutdown();
            if (bound) {
                try {
                    ctx.unbindService(this);
                } catch (Exception ignored) {
                }
                bound = false;
            }
            ctx.stopService(new Intent(ctx, AmoebaService.class));
        }
    }

    public void addSystemListener(SystemListener listener) {
        post(() -> registerSystemListener(listener));
    }

    public void removeSystemListener(SystemListener listener) {
        post(() -> unregisterSystemListener(listener));
    }

    public void addEventListener(EventListener2 listener) {
        post(() -> registerEventListener(listener));
    }

    public void removeEventListener(EventListener2 listener) {
        post(() -> unregisterEventListener(listener));
    }

    /**
     * Runs on the caller's thread rather than through post, so it does not wait for the service or
     * the manager.
     */
    public void setParam(String key, int value) {
        WifiDirectManager.getInstance().updateSelfDevice(key, value);
    }

    public void startDiscovery(boolean deviceFirst, boolean scan, StatusListener listener) {
        post(() -> doStartDiscovery(deviceFirst, scan, listener));
    }

    public void stopDiscovery() {
        post(AmoebaClient::doStopDiscovery);
    }

    public void configure(boolean device, boolean lan) {
        post(() -> doConfigure(device, lan));
    }

    public void loadOctopus() {
        AppService.getInstance().loadOctopus();
    }

    public void createWifiGroup(int group, int flag, StatusListener listener) {
        AlogLogger.info("AMB_SDK_", "createWifiGroup " + group + " flag: " + flag + " by: " + listener);
        post(() -> doCreateWifiGroup(group, flag, listener));
    }

    public void removeWifiGroup() {
        post(AmoebaClient::doRemoveWifiGroup);
    }

    public void connectToAp(AmoebaDevice dev, StatusListener listener, NetworkTypeListener networkTypeListener) {
        // Rejects a device that has no LAN id, no SSID and no hmsNearbyId. lanId and hmsNearbyId
        // are read with length(), so neither may be null.
        if (dev.lanId.length() == 0 && (dev.getSsid() == null || dev.getSsid().length() == 0) && dev.hmsNearbyId.length() == 0) {
            AlogLogger.info("AMB_SDK_", "device have no ssid info");
                return;
        }
        post(() -> doConnectToAp(dev, listener, networkTypeListener));
    }

    /**
     * Connects to a device already listed by the manager, found by its id.
     */
    public void connectDevice(String deviceId, StatusListener listener, NetworkTypeListener networkTypeListener) {
        // The lookup runs on the service thread when the task executes, so a device listed after
        // this call but before the task runs is still found.
        post(() -> doConnectDevice(deviceId, listener, networkTypeListener));
    }

    public void connectSsid(String ssid, StatusListener listener, NetworkTypeListener networkTypeListener) {
        post(() -> doConnectSsid(ssid, listener, networkTypeListener));
    }

    /**
     * Disconnects in the manager and closes the Bluetooth connections.
     */
    public void disconnect() {
        post(AmoebaClient::doDisconnect);
    }

    public void refreshDevices() {
        post(AmoebaClient::doRefreshDevices);
    }

    public void stopHotspotScan() {
        post(AmoebaClient::doStopHotspotScan);
    }

    public void startWebServer() {
        AppService.getInstance().startWebServer();
    }

    public String sendFileList(List<MediaItem> list, String deviceId, String message, Object source) {
        // The id is generated here and returned at once, so the caller can match later events for
        // this send. The same id is passed into the queued task.
        String key = StoragePaths.generateId();
        post(() -> doSendFileList(list, deviceId, message, source, key));
        return key;
    }

    public void shareFile(List<MediaItem> list) {
        post(() -> doShareFile(list));
    }

    public void shareFileNearby(List<MediaItem> list) {
        post(() -> doShareFileNearby(list));
    }

    public void queryFileNearby(String ip, StatusListener listener) {
        post(() -> doQueryFileNearby(ip, listener));
    }

    public void queryFileByIp(String ip) {
        post(() -> doQueryFileByIp(ip));
    }

    public String downloadFile(MediaItem item, Object source) {
        // As with sendFileList, the sign is returned before the download task has run.
        String sign = StoragePaths.generateId();
        post(() -> doDownloadFile(item, source, sign));
        return sign;
    }

    public void downloadFileList(ShareRequest request) {
        post(() -> doDownloadFileList(request));
    }

    public void cancelFileList(String sign, EventListener2.ResourceResult2 result) {
        post(() -> doCancelFileList(sign, result));
    }

    public void registerResource(String key, Object obj) {
        post(() -> doRegisterResource(key, obj));
    }

    public void registerResourceList(String key, Object obj) {
        post(() -> doRegisterResourceList(key, obj));
    }

    public void stopResource(String key) {
        post(() -> doStopResource(key));
    }

    public void startNotification(Intent intent) {
        post(() -> doStartNotification(intent));
    }

    public void stopNotification() {
        post(AmoebaClient::doStopNotification);
    }

    public void startTransferNotification(Intent intent) {
        post(() -> doStartTransferNotification(intent));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AlogLogger.info("AMB_SDK_", "service connected");
        connecting = false;
        AmoebaService.postTask(this::syncOnConnect);
    }

    private void syncOnConnect() {
        WifiDirectManager.getInstance().start(master);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        AlogLogger.info("AMB_SDK_", "service disconnected");
    }

    private static void registerSystemListener(SystemListener listener) {
        WifiDirectManager.getInstance().registerListener(listener);
    }

    private static void unregisterSystemListener(SystemListener listener) {
        WifiDirectManager.getInstance().unregisterListener(listener);
    }

    private static void registerEventListener(EventListener2 listener) {
        WifiDirectManager.getInstance().registerResourceListener(listener);
    }

    private static void unregisterEventListener(EventListener2 listener) {
        WifiDirectManager.getInstance().unregisterResourceListener(listener);
    }

    private static void doStartDiscovery(boolean deviceFirst, boolean scan, StatusListener listener) {
        WifiDirectManager.getInstance().startDiscovery(deviceFirst, scan, listener);
    }

    private static void doStopDiscovery() {
        WifiDirectManager.getInstance().stopDiscovery();
    }

    private static void doConfigure(boolean device, boolean lan) {
        WifiDirectManager.getInstance().setAdvertising(device, lan);
    }

    private static void doCreateWifiGroup(int group, int flag, StatusListener listener) {
        // Any existing group and hotspot are torn down first, then the requested one is created
        // and the Bluetooth adapter is refreshed.
        WifiDirectManager.getInstance().dismissGroup();
        WifiDirectManager.getInstance().stopWifiHotspot();
        // bit 1 of group selects a Wi-Fi Direct group, otherwise a hotspot is started
        if ((group & 1) == 1) {
            // Example: group 1 with flag 10 (2|8) calls createGroup(true, true), and group 0 with
            // flag 5 (1|4) calls startWifiHotspot(true, true). Flag values 2 and 8 matter only for
            // a group, and 1 and 4 only for a hotspot.
            WifiDirectManager.getInstance().createGroup((flag & 2) != 0, (flag & 8) != 0, listener);
        } else {
            WifiDirectManager.getInstance().startWifiHotspot((flag & 1) != 0, (flag & 4) != 0, listener);
        }
        BluetoothController.getInstance().refreshAdapter();
    }

    private static void doRemoveWifiGroup() {
        WifiDirectManager.getInstance().dismissGroup();
        WifiDirectManager.getInstance().stopWifiHotspot();
    }

    private static void doConnectToAp(AmoebaDevice dev, StatusListener listener, NetworkTypeListener networkTypeListener) {
        WifiDirectManager.getInstance().connectDevice(dev, listener, networkTypeListener);
    }

    private static void doConnectDevice(String deviceId, StatusListener listener, NetworkTypeListener networkTypeListener) {
        // An unknown id reports step -1 to the listener, or nothing when the listener is null.
        AmoebaDevice dev = WifiDirectManager.getInstance().getDeviceMap().get(deviceId);
        if (dev != null) {
            WifiDirectManager.getInstance().connectDevice(dev, listener, networkTypeListener);
        } else if (listener != null) {
            listener.onStateChanged(-1);
        }
    }

    private static void doConnectSsid(String ssid, StatusListener listener, NetworkTypeListener networkTypeListener) {
        WifiDirectManager.getInstance().connect(ssid, listener, networkTypeListener);
    }

    private static void doDisconnect() {
        WifiDirectManager.getInstance().disconnect();
        BluetoothController.getInstance().disconnectAll();
    }

    private static void doRefreshDevices() {
        WifiDirectManager.getInstance().refreshDevices();
    }

    private static void doStopHotspotScan() {
        WifiDirectManager.getInstance().stopHotspotScan();
    }

    private static void doSendFileList(List<MediaItem> list, String deviceId, String message, Object source, String key) {
        WifiDirectManager.getInstance().sendFileList(list, deviceId, message, source, key);
    }

    private static void doShareFile(List<MediaItem> list) {
        WifiDirectManager.getInstance().shareFile(list);
    }

    private static void doShareFileNearby(List<MediaItem> list) {
        // The share record is saved after the nearby share call returns.
        WifiDirectManager.getInstance().shareFileNearby(list);
        TransferRecordManager.getInstance().saveShareFiles(list);
    }

    private static void doQueryFileNearby(String ip, StatusListener listener) {
        WifiDirectManager.getInstance().queryFileNearby(ip, listener, true);
    }

    private static void doQueryFileByIp(String ip) {
        WifiDirectManager.getInstance().queryFileByIp(ip);
    }

    private static void doDownloadFile(MediaItem item, Object source, String sign) {
        WifiDirectManager.getInstance().downloadFile(item, source, sign);
    }

    private static void doDownloadFileList(ShareRequest request) {
        WifiDirectManager.getInstance().downloadFileList(request);
    }

    private static void doCancelFileList(String sign, EventListener2.ResourceResult2 result) {
        WifiDirectManager.getInstance().cancelDownloadFileList(sign, result);
    }

    private static void doRegisterResource(String key, Object obj) {
        WifiDirectManager.getInstance().registerResource(key, obj);
    }

    private static void doRegisterResourceList(String key, Object obj) {
        WifiDirectManager.getInstance().registerResourceList(key, obj);
    }

    private static void doStopResource(String key) {
        WifiDirectManager.getInstance().stopResource(key);
    }

    private static void doStartNotification(Intent intent) {
        ServiceNotifier.getInstance().startNotification(intent);
    }

    private static void doStopNotification() {
        ServiceNotifier.getInstance().stopNotification();
    }

    private static void doStartTransferNotification(Intent intent) {
        ServiceNotifier.getInstance().startTransferNotification(intent);
    }

    /**
     * Reached only through setMediaProvider, so the repository is handed to AppService on the
     * service thread once the manager has started.
     */
    private static void doSetMediaProvider(DataRepository repository) {
        AppService.getInstance().setMediaProviderDelayed(repository);
    }

    public void setMediaProvider(DataRepository repository) {
        post(() -> doSetMediaProvider(repository));
    }
}
