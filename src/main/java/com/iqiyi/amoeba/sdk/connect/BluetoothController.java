/*
 * Wraps one BluetoothNetwork in a process-wide singleton and gates each call on a started flag.
 * start builds the network from the AmoebaService context and calls onStart. Until then, and after
 * stop, the other methods do nothing or return false or null. makeDiscoverable remembers the
 * connect string it showed, so resume can show the same one after pause.
 */
package com.iqiyi.amoeba.sdk.connect;

import android.bluetooth.BluetoothAdapter;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.BluetoothNetwork;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

class BluetoothController{
    private static volatile BluetoothController instance;
    private static boolean started = false;

    private BluetoothNetwork client = null;
    // the name makeDiscoverable last showed, for resume to show again after a pause
    private String discoverableName = null;

    private BluetoothController() {
    }

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance
     * once the null check passes.
     */
    static BluetoothController getInstance() {
        if (instance == null) {
            synchronized (BluetoothController.class) {
                if (instance == null) {
                    instance = new BluetoothController();
                }
            }
        }

        return instance;
    }

    /**
     * With no service context it logs and returns without setting started, so a later call can try
     * again.
     */
    void start() {
        if (!started) {
            AlogLogger.info("AMB_SDK_", "BluetoothManager start");

            if (AmoebaService.getContext() == null) {
                AlogLogger.error("AMB_SDK_", "BluetoothManager start failed as service context is null");
                return;
            }
            client = new BluetoothNetwork(AmoebaService.getContext());
            client.onStart();

            started = true;
        }
    }

    void stop() {
        if (started) {
            AlogLogger.info("AMB_SDK_", "BluetoothManager stop");
            // client is kept after onStop, and a later start replaces it with a new
            // BluetoothNetwork.
            client.onStop();

            started = false;
        }
    }

    public boolean isAvailable() {
        // True only when start has succeeded and the client reports Bluetooth as enabled.
        return started && client.isBluetoothEnabled();
    }

    public void setVisible(boolean visible) {
        if (started) {
            client.setEnabled(visible);
        }
    }

    void discoverPeers(boolean remote) {
        AlogLogger.info("AMB_SDK_", "Bluetooth discoveryPeer");
        if (started) {
            client.startDiscovery(remote);
        }
    }

    void makeDiscoverable(AmoebaDevice device) {
        if (started) {
            // The connect string is built from the device and kept for resume.
            discoverableName = device.buildConnectString();
            client.makeDiscoverable(discoverableName, 30);
        }
    }

    void pause() {
        if (started) {
            // discoverableName stays set here, so resume can show it again.
            client.stopDiscoverable();
        }
    }

    void resume() {
        if (started && discoverableName != null) {
            client.makeDiscoverable(discoverableName, 30);
        }
    }

    void cancelDiscovery() {
        if (started) {
            client.cancelDiscovery();
        }
    }

    void disconnectAll() {
        if (started) {
            client.disconnectAll();
        }
    }

    void enableScan() {
        if (started) {
            client.retryDiscovery();
        }
    }

    void refreshAdapter() {
        if (started) {
            client.refreshAdapter();
        }
    }

    public boolean sendTo(String target, PeerMessage data) {
        if (started) {
            return client.send(target, data);
        } else {
            return false;
        }
    }

    void broadcast(PeerMessage data) {
        if (started) {
            client.broadcast(data);
        }
    }

    BluetoothAdapter getAdapter() {
        if (started) {
            return client.getAdapter();
        } else {
            return null;
        }
    }
}
