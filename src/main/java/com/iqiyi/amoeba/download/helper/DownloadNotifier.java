/*
 * Posts one download notification under a fixed id on a low-importance, silent channel, creating
 * that channel on first use. showNotification calls createChannel before it builds anything. Every
 * call reuses the same notification id, so a later call replaces the earlier notification rather
 * than adding a second one. The static channelCreated flag is shared by all callers and makes the
 * channel setup run once per process.
 */
package com.iqiyi.amoeba.download.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.iqiyi.wlanplay.R;

public class DownloadNotifier {

    /**
     * Fixed id passed to notify, so each call updates the one existing download notification.
     */
    static int notificationId = 11;
    static String channelId = "DownloadNotifiction";
    /**
     * Set after the first createChannel call, even below Android O where no channel is made, so
     * later calls return at once.
     */
    static boolean channelCreated = false;

    public static void showNotification(Context context, Intent intent, String title, String message, boolean isSticky) {
        if (context == null) {
            return;
        }
        // On Android O and later the channel must exist before a notification is posted to it.
        createChannel(context);
        // Null sound, a zero vibration pattern and alert-once keep repeated progress updates
        // quiet; setOngoing(isSticky) stops the user swiping away a sticky notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle((CharSequence) title)
                .setContentText(message)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_logo_transperent : R.drawable.ic_logo)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(isSticky).setDefaults(8).setVibrate(new long[]{0}).setOnlyAlertOnce(true).setSound((Uri) null);
        // Tapping the notification starts the activity described by the caller's intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        builder.setContentIntent(contentIntent);
        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(notificationId, builder.build());
    }

    public static void createChannel(Context context) {
        if (channelCreated) {
            return;
        }
        // Channels exist only from Android O; below that, NotificationCompat ignores the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    "AmoebaDownloadNotification", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            //通知震动时发出的图案
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(channel);
        }
        channelCreated = true;
    }
}
