/*
 * Links the device's Bluetooth adapter to the peer-to-peer layer. It receives adapter broadcasts,
 * starts or stops scanning and discoverability, keeps one messenger per remote address and serves
 * file content requests that arrive as JSON. onStart must run first: it fetches the adapter,
 * registers this object as a receiver and names the adapter. Found devices and accepted sockets go
 * into deviceMap, and send, broadcast and onConnectionClosed read and prune it. A JSON request
 * starts a worker thread that streams the file through the service connector and posts progress to
 * WifiDirectManager through AmoebaService tasks.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.sdk.bluetooth.BluetoothListener;
import com.iqiyi.amoeba.sdk.bluetooth.BluetoothMessenger;
import com.iqiyi.amoeba.sdk.bluetooth2.service.BluetoothCallback;
import com.iqiyi.amoeba.sdk.bluetooth2.service.ServiceConnector;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.listener.SystemListener;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.JsonMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.ShareMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that check adapter for null return early until onStart has found an adapter; send,
 * broadcast and the connection callbacks do not check it and work only on deviceMap and
 * connections.
 */
public class BluetoothNetwork extends BroadcastReceiver implements BluetoothCallback
{
    private final Context context;
    private BluetoothAdapter adapter;
    /**
     * Listener thread started by makeDiscoverable or by the adapter turning back on;
     * stopDiscoverable cancels it and sets it to null so it can be started again.
     */
    private BluetoothListener discoveryThread;
    /**
     * Created and bound once, and kept bound by stopDiscoverable; readTask sends file chunks
     * through it and onRestart binds it again.
     */
    private ServiceConnector serviceConnector;

    private boolean receiverRegistered = false;
    /**
     * Set by makeDiscoverable and cleared by stopDiscoverable; when the adapter turns on during
     * discovery step 2, the listener thread is restarted only if this is true.
     */
    private boolean discovering = false;
    private String pendingJson;
    /**
     * Entries are "name\naddress" strings for unbonded devices seen in the current scan; the list
     * is cleared when a scan starts and its size is logged when the scan ends.
     */
    private ArrayList<String> discoveredDevices = new ArrayList<String>();
    /**
     * Holds "default" until onStart reads the stored device name; stopDiscoverable puts this name
     * back after makeDiscoverable changed it.
     */
    private String defaultName = "default";

    /**
     * Keyed by the remote Bluetooth address string; an entry's connection is null until send opens
     * one or onConnected accepts one.
     */
    Map<String, DeviceEntry> deviceMap = new HashMap<String, DeviceEntry>();
    /**
     * Messengers kept outside deviceMap; broadcast and disconnectAll cover them as well as the
     * map's connections.
     */
    Set<BluetoothMessenger> connections = new HashSet<BluetoothMessenger>();

    public BluetoothNetwork(Context context)
    {
        this.context = context;
    }

    public BluetoothAdapter getAdapter()
    {
        return adapter;
    }

    public void onStart()
    {
        AlogLogger.info("AMB_SDK_BtNetwork", "++ ON START ++");
        // Stays null on devices without Bluetooth, which turns most later calls into early
        // returns.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            AlogLogger.info("AMB_SDK_BtNetwork", "BLUETOOTH is not available");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The flag stops a second registration when onStart runs again; onStop clears it after
        // unregistering.
        if (!receiverRegistered) {
            context.registerReceiver(this, filter);
            receiverRegistered = true;
        }

        // The adapter is renamed to the stored device name, and the same name is kept in
        // defaultName so it can be restored after a discoverable session.
        defaultName = StoragePaths.getDeviceName(AmoebaService.getContext());
        adapter.setName(defaultName);
        AlogLogger.info("AMB_SDK_BtNetwork", "BLUETOOTH set name: " + defaultName);

        if (!adapter.isEnabled()) {
            AlogLogger.info("AMB_SDK_BtNetwork", "BLUETOOTH is not enabled");
        } else {
            AlogLogger.info("AMB_SDK_BtNetwork", "bluetooth is enabled");
        }

        // Open messengers are closed but their entries stay in the map, so a later send to the
        // same address opens a new messenger and sends the handshake again.
        for (Map.Entry<String, DeviceEntry> entry: deviceMap.entrySet())
        {
            BluetoothMessenger connection = entry.getValue().connection;
            if (connection != null) {
                connection.close();
                entry.getValue().connection = null;
            }
        }
    }

    public void onStop()
    {
        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that case is ignored so onStop never fails.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
            receiverRegistered = false;
        }
    }

    public boolean isBluetoothEnabled()
    {
        if (adapter == null) return false;
        return adapter.isEnabled();
    }

    public void setEnabled(boolean enable)
    {
        if (adapter == null) return;

        // If the app lacks the permission, enable or disable throws SecurityException and the
        // request is silently dropped.
        try {
            if (enable) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        } catch (SecurityException e) {}
    }

    public void refreshAdapter()
    {
        if (adapter == null) return;
    }

    public void startDiscovery(boolean expectCancel)
    {
        if (adapter == null) return;

        AlogLogger.debug("AMB_SDK_BtNetwork", "LESS_PERMISSION_BOX");

        // When the adapter is off nothing happens; a scan already running is cancelled first so
        // that startDiscovery begins a fresh scan.
        if (adapter.isEnabled()) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            adapter.startDiscovery();
        }
    }

    /**
     * Stage of the recovery sequence read by onReceive and retryDiscovery: 1 waits for the adapter
     * to go off, 2 waits for it to come on, 3 means a scan was started; cancelDiscovery resets it
     * to 0.
     */
    private int discoveryStep = 0;
    /**
     * Wall-clock time in milliseconds when the current stage began, used for the 4000 ms and 10000
     * ms timeouts in retryDiscovery.
     */
    private long stepStartTime = 0;

    public void cancelDiscovery()
    {
        // Reset before the null check, so cancelling stops the recovery sequence even when there
        // is no adapter.
        discoveryStep = 0;

        if (adapter == null) return;
        if (adapter.isDiscovering()) {
            AlogLogger.debug("AMB_SDK_BtNetwork", "cancelDiscovery");
            adapter.cancelDiscovery();
        }
    }

    public void makeDiscoverable(String deviceName, int durationSecs)
    {
        if (adapter == null) return;
        if (! adapter.isEnabled()) {
            AlogLogger.debug("AMB_SDK_BtNetwork", "LESS_PERMISSION_BOX");
            return;
        }

        // The state-change handler reads this flag to decide whether to restart the listener
        // thread after the adapter comes back on.
        discovering = true;

        // The listener thread and the service binding are created at most once each; repeated
        // calls only rename the adapter and check the scan mode.
        if (discoveryThread == null) {
            discoveryThread = new BluetoothListener(this, adapter);
            discoveryThread.start();
        }

        if (serviceConnector == null) {
            serviceConnector = new ServiceConnector(this);
            serviceConnector.bind();
        }

        AlogLogger.debug("AMB_SDK_BtNetwork", "ensure discoverable: " + deviceName);
        adapter.setName(deviceName);

        // setDiscoverableTimeout and setScanMode are looked up by reflection and given
        // durationSecs; any reflection failure is only printed and the scan mode stays unchanged.
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            // hidden adapter methods, reached through reflection
            try {
                AlogLogger.info("AMB_SDK_BtNetwork", "Bluetooth reflect");
                // getMethod finds only public methods, so NoSuchMethodException means the adapter
                // class has no such method and discoverability is left as it was.
                Method setDiscoverableTimeout = adapter.getClass().getMethod("setDiscoverableTimeout", new Class[]{Integer.TYPE});
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = adapter.getClass().getMethod("setScanMode", new Class[]{Integer.TYPE, Integer.TYPE});
                setScanMode.setAccessible(true);

                try {
                    setDiscoverableTimeout.invoke(adapter, Integer.valueOf(durationSecs));
                    setScanMode.invoke(adapter, Integer.valueOf(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE), Integer.valueOf(durationSecs));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }
    }

    public void stopDiscoverable()
    {
        if (adapter == null) return;

        discovering = false;
        adapter.setName(defaultName);
        AlogLogger.debug("AMB_SDK_BtNetwork", "bluetooth stopDiscoverable: " + defaultName);

        // Scan mode is lowered only when the adapter is still connectable and discoverable; a
        // 1-second timeout and plain connectable mode end discoverability while still allowing
        // incoming connections.
        if (adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            try {
                AlogLogger.info("AMB_SDK_BtNetwork", "Bluetooth reflect");
                Method setDiscoverableTimeout = adapter.getClass().getMethod("setDiscoverableTimeout", new Class[]{Integer.TYPE});
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = adapter.getClass().getMethod("setScanMode", new Class[]{Integer.TYPE, Integer.TYPE});
                setScanMode.setAccessible(true);

                try {
                    setDiscoverableTimeout.invoke(adapter, Integer.valueOf(1));
                    setScanMode.invoke(adapter, Integer.valueOf(BluetoothAdapter.SCAN_MODE_CONNECTABLE), Integer.valueOf(1));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // Only the listener thread is stopped; serviceConnector stays bound for later file
        // transfers.
        if (discoveryThread != null) {
            discoveryThread.cancel();
            discoveryThread = null;
        }
    }

    /**
     * Entries stay in deviceMap with a null connection, while the connections set is emptied
     * completely.
     */
    public void disconnectAll()
    {
        // disconnect device connections
        for (Map.Entry<String, DeviceEntry> entry: deviceMap.entrySet())
        {
            BluetoothMessenger connection = entry.getValue().connection;
            if (connection != null) {
                connection.close();
                entry.getValue().connection = null;
            }
        }

        for (BluetoothMessenger m: connections)
        {
            m.close();
        }
        connections.clear();
    }

    public boolean send(String peerAddress, PeerMessage msg)
    {
        // Only addresses already in deviceMap can be sent to; for an unknown address the message
        // is dropped and false is returned.
        DeviceEntry devEntry = deviceMap.get(peerAddress);
        if (devEntry != null) {
            BluetoothMessenger connection = devEntry.connection;
            // A missing connection is opened on demand as an outgoing messenger, and a
            // ShareMessage carrying this device's id, name and checksum (in the size field) is
            // queued before the caller's message, so the peer receives the handshake first.
            if (connection == null) {
                connection = new BluetoothMessenger(this, devEntry.device);
                connection.start();
                devEntry.connection = connection;

                // send own share message to the device
                AmoebaDevice selfDevice = WifiDirectManager.getInstance().getSelfDevice();
                ShareMessage handshakeMsg = new ShareMessage(selfDevice.getDeviceId());
                handshakeMsg.item.name = selfDevice.getName();
                handshakeMsg.item.size = selfDevice.getChecksum();
                connection.enqueue(handshakeMsg);
            }
            // true means the message was queued, not delivered; delivery happens on the
            // messenger's own thread.
            connection.enqueue(msg);
            return true;

        } else {
            AlogLogger.info("AMB_SDK_BtNetwork", "send not found in device map: " + peerAddress);
            return false;
        }
    }

    /**
     * Entries with no open connection are skipped, so devices that were found but never connected
     * receive nothing.
     */
    public void broadcast(PeerMessage msg)
    {
        for (Map.Entry<String, DeviceEntry> entry: deviceMap.entrySet())
        {
            BluetoothMessenger connection = entry.getValue().connection;
            if (connection != null) {
                connection.enqueue(msg);
            }
        }

        for (BluetoothMessenger m: connections)
        {
            m.enqueue(msg);
        }
    }

    /**
     * Timeout fallback for the recovery sequence, meant to be called repeatedly: after 4000 ms in
     * step 1 the adapter is enabled and step 2 starts; after 10000 ms in step 2 a scan starts if
     * the adapter is on. Example: step 2 began at t=0, a call at t=10500 with the adapter on moves
     * to step 3.
     */
    public void retryDiscovery()
    {
        if (adapter == null) return;

        if (discoveryStep == 1 && System.currentTimeMillis() - stepStartTime > 4000) {
            adapter.enable();
            AlogLogger.debug("AMB_SDK_BtNetwork", "startDiscovery() update to step 2");
            discoveryStep = 2;
            stepStartTime = System.currentTimeMillis();

        } else if (discoveryStep == 2 && System.currentTimeMillis() - stepStartTime > 10000) {
            if (adapter.isEnabled()) {
                AlogLogger.info("AMB_SDK_BtNetwork", "startDiscovery() update to step 3");
                discoveryStep = 3;
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                adapter.startDiscovery();
            } else {
                AlogLogger.debug("AMB_SDK_BtNetwork", "startDiscovery() step 2 enable again");
                // stepStartTime is not reset here, so every later call in step 2 tries to enable
                // the adapter again until it turns on.
                adapter.enable();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every action registered in onStart; found devices and state changes are passed
        // on through AmoebaService.postTask instead of being handled directly.
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final String name = device.getName();
            final String address = device.getAddress();

            // Bonded devices are left out of the per-scan list but still go on to onDeviceFound
            // below.
            if(device.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                if (!discoveredDevices.contains(device.getName() + "\n" + device.getAddress())) {
                    discoveredDevices.add(device.getName() + "\n" + device.getAddress());
                }
            }
            // Devices that report no name are not passed on, so they never enter deviceMap from a
            // scan.
            if (name != null && address != null) {
                AmoebaService.postTask(() -> onDeviceFound(name, address, device));
            }

        } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            AlogLogger.info("AMB_SDK_BtNetwork", "STATE: " + state);

            final SystemListener.WifiState finalState;
            // Adapter states are translated into the shared WifiState enum; any state not listed,
            // including the ERROR default from getIntExtra, is reported as OFF.
            switch(state)
            {
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    finalState = SystemListener.WifiState.TURING_OFF;
                    break;
                }
                case BluetoothAdapter.STATE_OFF: {
                    finalState = SystemListener.WifiState.OFF;
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_ON: {
                    finalState = SystemListener.WifiState.TURING_ON;
                    break;
                }
                case BluetoothAdapter.STATE_ON: {
                    finalState = SystemListener.WifiState.ON;
                    break;
                }
                default: {
                    finalState = SystemListener.WifiState.OFF;
                    break;
                }
            }
            AmoebaService.postTask(() -> notifyAdapterState(finalState));

            // These transitions drive the recovery sequence: step 1 waits for OFF and then enables
            // the adapter, step 2 waits for ON and then starts scanning.
            if (discoveryStep == 1 && state == BluetoothAdapter.STATE_OFF) {
                AlogLogger.info("AMB_SDK_BtNetwork", "startDiscovery() step 2");
                discoveryStep = 2;
                stepStartTime = System.currentTimeMillis();
                adapter.enable();

            } else if (discoveryStep == 2 && state == BluetoothAdapter.STATE_ON) {
                AlogLogger.info("AMB_SDK_BtNetwork", "startDiscovery() step 3");
                // The listener and service binding are restarted only if the device is still meant
                // to be discoverable and stopDiscoverable has not run.
                if (discovering && discoveryThread == null) {
                    discoveryThread = new BluetoothListener(this, adapter);
                    discoveryThread.start();
                    if (serviceConnector == null) {
                        serviceConnector = new ServiceConnector(this);
                        serviceConnector.bind();
                    }
                }
                discoveryStep = 3;
                stepStartTime = System.currentTimeMillis();
                // Any running scan is cancelled so startDiscovery begins a new one.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                adapter.startDiscovery();
            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            AlogLogger.info("AMB_SDK_BtNetwork", "dicovery start");
            // A new scan starts with an empty list, so the count logged at the end covers this
            // scan only.
            discoveredDevices.clear();

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            AlogLogger.info("AMB_SDK_BtNetwork", "dicovery finished: " + discoveredDevices.size());
        }
    }

    /**
     * One record per remote address: the device is used to open outgoing messengers, and the
     * connection is the current messenger or null.
     */
    class DeviceEntry
    {
        BluetoothDevice device;
        BluetoothMessenger connection;
    }

    /**
     * connectBluetooth is called on every sighting, but a map entry is added only once per
     * address, so an existing entry and its open connection are kept.
     */
    private void onDeviceFound(final String name, final String address, BluetoothDevice device)
    {
        WifiDirectManager.getInstance().connectBluetooth(name, address);
        if (deviceMap.get(address) == null) {
            DeviceEntry entry = new DeviceEntry();
            entry.device = device;
            deviceMap.put(address, entry);
        }
    }

    private static void notifyAdapterState(final SystemListener.WifiState state)
    {
        WifiDirectManager.getInstance().setBluetoothState(state);
    }

    /**
     * Accepted sockets also create a map entry for addresses no scan has found, which lets send
     * reach them.
     */
    public void onConnected(BluetoothSocket socket)
    {
        String addr = socket.getRemoteDevice().getAddress();
        AlogLogger.info("AMB_SDK_BtNetwork", "connected: " + addr);
        DeviceEntry entry = deviceMap.get(addr);
        if (entry == null) {
            entry = new DeviceEntry();
            entry.device = socket.getRemoteDevice();
            deviceMap.put(addr, entry);
        }
        // The new messenger is stored and started before the old one is closed; if the old one
        // then reports closure, onConnectionClosed no longer finds it in the entry and the entry
        // survives.
        BluetoothMessenger oldConnection = entry.connection;
        entry.connection = new BluetoothMessenger(this, socket);
        entry.connection.start();
        if (oldConnection != null) {
            oldConnection.close();
        }
    }

    public void onAck(BluetoothMessenger messenger, ShareMessage msg)
    {
        AlogLogger.info("AMB_SDK_BtNetwork", "onAckMsg");
        WifiDirectManager.getInstance().onAck(msg);
    }

    public void onShare(BluetoothMessenger messenger, FileListMessage fileList)
    {
        AlogLogger.info("AMB_SDK_BtNetwork", "onShareMsg");
        AmoebaService.postTask(() -> notifyShare(fileList));
    }

    private static void notifyShare(FileListMessage msg)
    {
        WifiDirectManager.getInstance().onShareBroadcast(msg);
    }

    public void onJsonMsg(BluetoothMessenger messenger, JsonMessage msg)
    {
        AlogLogger.info("AMB_SDK_BtNetwork", "onJsonMsg: " + msg.msg);
        AmoebaService.postTask(() -> dispatchJson(msg, messenger));
    }

    private static void dispatchJson(JsonMessage msg, BluetoothMessenger messenger)
    {
        AppService.getInstance().handleJsonPeerMsg(msg, messenger.getRemoteAddress(), "");
    }

    public void onConnectionClosed(BluetoothMessenger messenger)
    {
        // The iterator's remove is used so entries can be dropped during iteration without
        // ConcurrentModificationException; the whole entry goes, so send to that address returns
        // false until the device is found or connects again.
        Iterator<Map.Entry<String, DeviceEntry>> itr =  deviceMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, DeviceEntry> entry = itr.next();
            if (entry.getValue().connection == messenger) {
                AlogLogger.info("AMB_SDK_BtNetwork", "remove from map: " + entry.getKey());
                itr.remove();
            }
        }
        if (connections.contains(messenger)) {
            AlogLogger.info("AMB_SDK_BtNetwork", "remove from set: " + messenger);
            connections.remove(messenger);
        }
    }

    /**
     * Overwritten by each file request that readTask parses, so they hold the most recent
     * request's values.
     */
    String sessionId;
    String resourceId;

    /**
     * Checked by readTask before it starts and before every chunk it sends.
     */
    private boolean reading = false;
    private Thread readThread = null;
    /**
     * Maps each worker thread to its JSON request; the entry is written under the lock before
     * start so the thread can find and remove it.
     */
    private final Map<Thread, String> requests = new HashMap<Thread, String>();

    /**
     * Acts only on a call with len 0 whose buffer header has type 8: the buffer is read as a
     * JsonMessage and a new readTask thread serves it; other calls are ignored.
     */
    @Override
    public void onBytesReceived(byte[] buffer, int start, int len)
    {
        if (len == 0) {
            PeerMessage head = new PeerMessage(buffer);
            if (head.type == 8) {
                JsonMessage jsonMsg = new JsonMessage(buffer);
                AlogLogger.error("AMB_SDK_BtNetwork", "recv: " + jsonMsg.msg);
                reading = true;
                pendingJson = jsonMsg.msg;
                readThread = new Thread(readTask);
                synchronized (requests) {
                    requests.put(readThread, jsonMsg.msg);
                }
                readThread.start();
            }
        }
    }

    /**
     * Handles forwarded bytes the same way as onBytesReceived, starting a readTask thread for a
     * type-8 JSON header.
     */
    @Override
    public void onBytesForwarded(byte[] buffer, int start, int len)
    {
        if (len == 0) {
            PeerMessage head = new PeerMessage(buffer);
            if (head.type == 8) {
                JsonMessage jsonMsg = new JsonMessage(buffer);
                AlogLogger.error("AMB_SDK_BtNetwork", "recv: " + jsonMsg.msg);
                reading = true;

                pendingJson = jsonMsg.msg;
                readThread = new Thread(readTask);
                synchronized (requests) {
                    requests.put(readThread, jsonMsg.msg);
                }
                readThread.start();
            }
        }
    }

    /**
     * One instance is shared by all worker threads; each thread finds its own request by looking
     * up Thread.currentThread.
     */
    private Runnable readTask = new Runnable()
    {
        @Override
        public void run() {
            if (!reading) return;

            String request;
            synchronized (requests) {
                // Removing the entry both gets the request and stops requests from growing with
                // each served transfer.
                request = requests.remove(Thread.currentThread());
            }

            // read data
            InputStream is = null;
            try {
                // "id", "resourceId" and "start" are required; if any is missing, getString or
                // getLong throws JSONException, which is printed, and no progress is reported.
                JSONObject json = new JSONObject(request);
                final String sid = json.getString("id");
                sessionId = sid;
                final String resId = json.getString("resourceId");
                resourceId = resId;
                long start = json.getLong("start");
                // "path" is optional and passed to getContent as null when missing; "otherFile" is
                // an offset added only to the reported progress, not to the bytes read.
                String path = null;
                if (json.has("path")) {
                    path = json.getString("path");
                }
                long offset = 0;
                if (json.has("otherFile")) {
                    offset = json.getLong("otherFile");
                }

                // getContent returns the content stream together with its total size; a null
                // result ends the task before any progress is posted.
                Pair<InputStream, Long> r = AppService.getInstance().getContent(sid, path);
                if (r == null) {
                    AlogLogger.error("AMB_SDK_BtNetwork", "cannot get stream");
                    return;
                }

                is = r.first;
                long totalSize = r.second;
                AlogLogger.info("AMB_SDK_BtNetwork", "opened stream");

                // skip may return 0 before the end of the stream, so one byte is read to check for
                // end of stream. Example: start 5000 with skip returning 0 reads one byte and
                // leaves 4999 to skip; a -1 ends skipping early.
                long toSkip = start;
                while (toSkip > 0) {
                    long skipped = is.skip(toSkip);
                    if (skipped <= 0) {
                        if (is.read() < 0) {
                            break;
                        }
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }

                long finalOffset = offset;
                long finalStart = start;
                // Progress is reported as offset plus bytes sent. Example: otherFile 1000 and
                // start 2000 report 3000 of totalSize at the start.
                AmoebaService.postTask(() -> reportStart(resId, finalOffset, finalStart, totalSize));

                long written = start;
                long lastReportSize = start;
                byte[] buf = new byte[2048];
                // Sends 2048-byte reads until end of stream, a zero-length read, a failed
                // sendChunk or reading becoming false.
                while (reading) {
                    int len = is.read(buf);
                    if (len > 0) {
                        boolean sendOk = serviceConnector.sendChunk(buf, len);
                        if (!sendOk) {
                            AlogLogger.info("AMB_SDK_BtNetwork", "send connection lost");
                            break;
                        }

                        written += len;
                        // A progress update is posted each time at least 10240 bytes have been
                        // sent since the last one. Example: from start 0, five full chunks reach
                        // 10240 and post one update.
                        if (written - lastReportSize >= 10240) {
                            lastReportSize = written;

                            long finalWritten = written;
                            AmoebaService.postTask(() -> reportUpdate(resId, finalOffset, finalWritten, totalSize));
                        }
                    } else {
                        break;
                    }
                }

                long finalWritten = written;
                // The final report is posted after a send failure too, carrying only the bytes
                // actually sent.
                AmoebaService.postTask(() -> reportEnd(resId, finalOffset, finalWritten, totalSize));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether the transfer ended normally or through an
                // exception, and a failure to close is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        // reportStart, reportUpdate and reportEnd all send the same call with offset plus
        // received; only where they are posted from differs.
        private void reportStart(String resourceId, long offset, long received, long totalSize)
        {
            WifiDirectManager.getInstance().onFileProgress(resourceId, offset + received, totalSize, false);
        }

        private void reportUpdate(String resourceId, long offset, long received, long totalSize)
        {
            WifiDirectManager.getInstance().onFileProgress(resourceId, offset + received, totalSize, false);
        }

        private void reportEnd(String resourceId, long offset, long received, long totalSize)
        {
            WifiDirectManager.getInstance().onFileProgress(resourceId, offset + received, totalSize, false);
        }
    };

    @Override
    public void onTextEvent(String event)
    {
    }

    @Override
    public void onIdle()
    {
    }

    @Override
    public void onRestart(int count, int delay)
    {
        // The service connector is bound again only when the restart reports a zero delay; other
        // restarts are ignored.
        if (delay == 0) {
            AlogLogger.info("AMB_SDK_BtNetwork", "BTService restart");
            serviceConnector.bind();
        }
    }

    @Override
    public void onStatus(int status, int arg)
    {
    }
}
