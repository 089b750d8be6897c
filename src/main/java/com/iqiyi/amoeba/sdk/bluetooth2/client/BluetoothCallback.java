package com.iqiyi.amoeba.sdk.bluetooth2.client;

/**
 * Events of a BluetoothClient, delivered on its reading thread.
 */
public interface BluetoothCallback {
    /**
     * cmd 1 carries file bytes; size -1 marks the end of the file.
     */
    void onDataReceived(byte[] data, int size, int cmd);

    void onStateChanged(int status, int protocol);

    void onMessageReceived(String s);

    void onConnected();

    void onServiceFailed(int status, int on);
}
