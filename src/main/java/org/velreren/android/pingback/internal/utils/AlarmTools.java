/*
 * Wraps the AlarmManager and PendingIntent calls used to schedule broadcasts, and turns the
 * PingbackReceiver component on or off. The AlarmManager is fetched once from the first Context
 * passed in and cached in a volatile field under double-checked locking. Every alarm method goes
 * through getAlarmManager. cancel and schedule log failures and rethrow them only in debug mode,
 * while start lets exceptions propagate.
 */
package org.velreren.android.pingback.internal.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.velreren.android.pingback.PingbackReceiver;
import org.velreren.android.pingback.internal.logger.PingbackLog;

public class AlarmTools {
    private static final String TAG = "PingbackManager.AlarmTools";
    private static volatile AlarmManager sAlarmManager;

    public static void cancel(Context context, PendingIntent pi) {
        try {
            getAlarmManager(context).cancel(pi);
            // Cancelling the PendingIntent itself as well as the alarm makes later FLAG_NO_CREATE
            // lookups for it return null.
            pi.cancel();
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            if (PingbackLog.isDebug()) {
                throw e;
            }
        }
    }

    public static AlarmManager getAlarmManager(Context context) {
        if (sAlarmManager == null) {
            synchronized (AlarmTools.class) {
                if (sAlarmManager == null) {
                    sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }
            }
        }
        return sAlarmManager;
    }

    public static PendingIntent pendingBroadcastFromIntent(Context context, Intent intent, boolean noActive) {
        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, so
        // noActive=true only finds an existing one. Otherwise FLAG_UPDATE_CURRENT reuses it and
        // replaces its extras. The request code is always 0, so intents that match under
        // filterEquals share one PendingIntent.
        int flag = noActive ? PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }

    public static void schedule(Context context, PendingIntent pi, long interval) {
        try {
            // RTC uses wall-clock time and does not wake the device. The first fire is one
            // interval from now; for example, an interval of 60000 fires after one minute and then
            // every minute.
            getAlarmManager(context).setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pi);
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
            if (PingbackLog.isDebug()) {
                throw e;
            }
        }
    }

    public static void start(Context context, PendingIntent pi, long rtMillis) {
        AlarmManager am = getAlarmManager(context);
        // rtMillis is an absolute wall-clock time, not a delay.
        am.set(AlarmManager.RTC, rtMillis, pi);
    }

    public static void updatePingbackReceiverEnableState(Context context, boolean enable) {
        PingbackLog.v(TAG, enable ? "Enable " : "Disable ", "PingbackReceiver");
        ComponentName componentName = new ComponentName(context, PingbackReceiver.class);
        // DONT_KILL_APP keeps the app process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(componentName,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
