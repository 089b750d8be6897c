package com.iqiyi.amoeba.sdk.bluetooth2.service;

/**
 * Events of the Bluetooth server side (ServiceConnector).
 */
public interface BluetoothCallback {
    /**
     * len 0: buffer holds one whole peer message.
     */
    void onBytesReceived(byte[] buffer, int start, int len);

    void onBytesForwarded(byte[] buffer, int start, int len);

    void onTextEvent(String event);

    void onIdle();

    /**
     * delay 0: the server stopped and should be bound again.
     */
    void onRestart(int count, int delay);

    void onStatus(int status, int arg);
}
