/*
 * Static defaults that PeerNetwork.start reads when it builds the relay server; maxBufferSize is
 * the only public field.
 */
package com.iqiyi.amoeba.sdk.bluetooth2;

public class NetworkConfig {
    static int nextId = 0;
    static int keepAliveSeconds = 40;
    static int activeCount = 0;
    static int maxRetries = 2;
    static int pollIntervalMs = 200;
    static int socketTimeoutMs = 60000;
    static int mtu = 1400;
    static int bufferSize = 1024;
    static boolean enabled = true;

    static public int maxBufferSize = 1024;
}
