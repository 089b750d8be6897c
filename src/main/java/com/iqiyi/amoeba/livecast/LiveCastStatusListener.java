/*
 * Callback that RecorderListener uses to report a stopped stream when no UI handler exists.
 */
package com.iqiyi.amoeba.livecast;

public interface LiveCastStatusListener {
    void handleLiveCastStatus();
}
