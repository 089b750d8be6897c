package org.velreren.android.pingback.nettype;

import android.content.Context;

/**
 * Source of the network facts the pingback parameters carry.
 */
public interface NetworkTypeDelegate {
    String getNetworkType(Context context);

    String getWifiMac(Context context);

    boolean isNetAvailable(Context context);
}
