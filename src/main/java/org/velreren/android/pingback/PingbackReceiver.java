/*
 * A broadcast receiver handles two actions. On the delay alarm, when the network is up, it passes
 * the alarm's target time to the default manager's scheduleDelivery. On the dump action it
 * triggers the QoS dump. All other actions are ignored.
 */
package org.velreren.android.pingback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.qos.QosMonitor;
import org.velreren.android.pingback.internal.utils.PingbackNetworkUtils;

public class PingbackReceiver extends BroadcastReceiver {
    public static final String ACTION_DELAY = "org.velreren.android.pingback.action.DELAY_TIME_UP";
    public static final String PINGBACK_TARGET_TIME = "pingback_target_time";
    private static final String TAG = "PingbackManager.PingbackReceiver";
    public static final String ACTION_QOS_DUMP = "org.velreren.android.pingback.action.QOS_DUMP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action;
        action = intent.getAction();
        if (ACTION_DELAY.equals(action)) {
            // Without network the alarm is dropped, and no new alarm is set here.
            if (PingbackNetworkUtils.isNetAvailable(context)) {
                // A missing extra gives 0, which scheduleDelivery replaces with the current
                // time.
                long targetTime = intent.getLongExtra(PINGBACK_TARGET_TIME, 0L);
                PingbackApi manager = PingbackManager2.getDefaultManager();
                // Only a PingbackManagerImpl default manager receives the alarm. Any other
                // PingbackApi implementation ignores it.
                if (manager instanceof PingbackManagerImpl) {
                    ((PingbackManagerImpl) manager).scheduleDelivery(targetTime);
                }
                PingbackLog.v(TAG, "Alarm received : targetTime is ", targetTime);
            } else {
                PingbackLog.v(TAG, "Alarm received, but network is not available");
            }
        } else if (ACTION_QOS_DUMP.equals(action)) {
            QosMonitor.getInstance().dumpQos();
        }
    }
}
