/*
 * Receives each message's operation code and its text payload from a socket client.
 */
package com.iqiyi.a.lelink.cloud.socket;

public interface MessageListener {
    void onMessage(long opt, String message);
}
