/*
 * Listens for the notification-cancelled broadcast and stops the AmoebaClient with the receiving
 * context.
 */
package com.iqiyi.amoeba.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iqiyi.amoeba.sdk.connect.AmoebaClient;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public static String ACTION_NOTIFICATION_CANCELLED = "notification_cancelled";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side keeps a null action from throwing, and any other action
        // is ignored.
        if (ACTION_NOTIFICATION_CANCELLED.equals(action)) {
            AmoebaClient.getInstance().stop(context);
        }
    }
}
