/*
 * Opens an insecure RFCOMM server socket for the app's service UUID on a background thread and
 * hands each accepted Bluetooth connection to the network handler. Opening is tried up to five
 * times, with a one-second pause after each failure; if all five fail, the thread ends without
 * accepting anything. cancel sets the stop flag before closing the server socket, so the
 * IOException that unblocks accept is treated as a normal shutdown and not logged as an error.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.bluetooth2.BluetoothNetwork;
import com.iqiyi.amoeba.sdk.config.AppConfig;

import java.io.IOException;

public class BluetoothListener extends Thread {
    private static final String TAG = "AMB_SDK_BtListen";

    private BluetoothAdapter adapter;
    private BluetoothServerSocket serverSocket;
    /**
     * Set by cancel; the accept loop checks it and uses it to tell a deliberate close from a real
     * accept failure.
     */
    private boolean stopped = false;
    private BluetoothNetwork handler;

    public BluetoothListener(BluetoothNetwork handler, BluetoothAdapter adapter) {
        this.handler = handler;
        this.adapter = adapter;
        super.setName("AmbBtListen");
    }

    @Override
    public void run() {
        AlogLogger.info(TAG, "BluetoothListenHandler start");
        BluetoothServerSocket ss = null;
        // Five attempts: each failure decrements the count and sleeps 1000 ms, so a total failure
        // takes about five seconds before the thread ends with a null server socket.
        int retryCount = 5;
        while (retryCount > 0) {
            try {
                if (retryCount > 0) {
                    ss = adapter.listenUsingInsecureRfcommWithServiceRecord("AmoebaInsecure", AppConfig.serviceUuid);
                }
            } catch (IOException | SecurityException e) {
                AlogLogger.errorWithThrowable(TAG, "listen() failed", e);
            }

            if (ss != null) {
                AlogLogger.info(TAG, "listen() success");
                break;
            } else {
                retryCount--;
                try {
                    sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Published to the field only after opening has finished; a cancel that arrives earlier
        // finds it null and has nothing to close.
        serverSocket = ss;
        while (serverSocket != null && !stopped) {
            try {
                // Blocks until a peer connects; the returned socket is passed to
                // handler.onConnected and the loop goes back to wait for the next peer.
                BluetoothSocket socket = serverSocket.accept();
                handler.onConnected(socket);
            } catch (IOException e) {
                if (!stopped) {
                    AlogLogger.errorWithThrowable(TAG, "accept() failed", e);
                }
                // Any accept failure ends the loop, whether cancel caused it or not; the server
                // socket is not reopened.
                break;
            }
        }
        AlogLogger.info(TAG, "BluetoothListenHandler end");
    }

    public void cancel() {
        AlogLogger.debug(TAG, "close " + this);
        stopped = true;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                AlogLogger.errorWithThrowable(TAG, "close() of server failed", e);
            }
        }
    }
}
