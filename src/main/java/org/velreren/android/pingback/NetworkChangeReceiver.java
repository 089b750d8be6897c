/*
 * Reacts to connectivity-change broadcasts. When the network is available, it looks up the manager
 * for the default business key and, if that manager is a PingbackManagerImpl, asks it to
 * reschedule its delivery alarm.
 */
package org.velreren.android.pingback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            PingbackLog.info("PbNetChgRcv", "Received!");

            // Broadcasts that arrive while offline are ignored, so the alarm is re-armed only once
            // a connection exists.
            if (!PingbackNetworkUtils.isNetAvailable(context)) {
                return;
            }

            PingbackApi manager = PingbackManagerFactory.findManager(PingbackManager2
                    .getDefaultBizKey());
            if (manager instanceof PingbackManagerImpl) {
                ((PingbackManagerImpl) manager).rescheduleAlarm();
            }
        }
    }
}
