/*
 * Operations that HmsNearbyManager calls on the HMS Nearby transport: initialise with the manager,
 * connect and disconnect endpoints, send messages, and send a stream whose returned id
 * cancelStream takes.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

import com.iqiyi.amoeba.sdk.connect.HmsNearbyManager;
import com.iqiyi.amoeba.sdk.listener.StatusListener;
import com.iqiyi.amoeba.sdk.message.PeerMessage;

import java.io.InputStream;

/**
 * The HMS Nearby transport as HmsNearbyManager drives it (implemented by HmsNearbyNetwork).
 */
public interface HmsNearbyClient {
    void init(HmsNearbyManager connectManager);

    void connect(String remoteId, String localId, StatusListener requestCallback);

    void disconnect(String endpointId);

    void sendMessage(PeerMessage message, String endpointId);

    long sendStream(String endpointId, InputStream inputStream);

    void cancelStream(long streamId);
}
