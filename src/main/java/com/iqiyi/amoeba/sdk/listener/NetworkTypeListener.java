package com.iqiyi.amoeba.sdk.listener;

/**
 * for connect network type.
 */
public interface NetworkTypeListener {
    /**
     * Passed to AmoebaClient.connectToAp and connectSsid together with a StatusListener.
     */
    void onNetworkType(String networkType);
}
