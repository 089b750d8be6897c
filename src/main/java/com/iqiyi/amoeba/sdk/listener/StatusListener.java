/*
 * Step callback for discovery, group and connection requests; doConnectDevice reports -1 for an
 * unknown device.
 */
package com.iqiyi.amoeba.sdk.listener;

public interface StatusListener {
    void onStateChanged(int step);

    void onConnected();
}
