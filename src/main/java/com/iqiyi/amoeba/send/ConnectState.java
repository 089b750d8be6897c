/*
 * Steps of connecting to a device; isSearching covers the three discovery states before any
 * connection attempt.
 */
package com.iqiyi.amoeba.send;

public enum ConnectState {
    FINDING,
    NOT_FOUND,
    FOUND_DEVICE,
    WAIT_FOR_CONNECTING,
    WAIT_FOR_CONFIRM,
    CONNECTED;

    public boolean isSearching() {
        return FINDING == this ||
                NOT_FOUND == this ||
                FOUND_DEVICE == this;
    }

}
