/*
 * Argument-free callback signalling that a device has been selected.
 */
package com.iqiyi.amoeba.cast.listener;

public interface DeviceSelectedListener {
    void DeviceSelected();
}
