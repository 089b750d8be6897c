/*
 * Callback fired with a flag telling whether a found device is live.
 */
package com.iqiyi.amoeba.cast.listener;

public interface DeviceFoundListener {

    void deviceFound(boolean isLive);
}
