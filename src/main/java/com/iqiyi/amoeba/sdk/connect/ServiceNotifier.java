/*
 * Drives AmoebaService's foreground notification for two purposes: a high-priority alert about
 * incoming files (id 2, high channel) and a low-priority transfer status (id 1, low channel).
 * startNotification and startTransferNotification arm the two modes, while updateProgress and
 * finishTransfer feed refreshNotification. That method picks a text from transferState and the
 * byte counts and reposts only when the text changes. A deadline, 24 hours after a transfer starts
 * or 20 seconds after finishTransfer, makes the next refresh remove everything. Posting and
 * removal are skipped while AmoebaService has no context or instance.
 */
package com.iqiyi.amoeba.sdk.connect;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.wlanplay.R;
import com.iqiyi.amoeba.sdk.device.ShareRequest;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.NotificationBroadcastReceiver;

public class ServiceNotifier {
    private static final ServiceNotifier INSTANCE = new ServiceNotifier();

    private static String LOW_CHANNEL_ID = "channel_amoeba_low";
    private static int PROGRESS_NOTIFY_ID = 1;
    public static String HIGH_CHANNEL_ID = "channel_amoeba_high";

    private static int FOREGROUND_NOTIFY_ID = 2;
    private boolean channelsCreated = false;
    /**
     * Tap target for both notifications; stopForeground clears it, so a new start call is needed
     * to set it again.
     */
    private Intent contentIntent = null;

    /**
     * Set by startNotification; notifyNewFile posts only while it is true.
     */
    private boolean notifying = false;

    private boolean transferring = false;
    private long transferredBytes;
    private long totalBytes;
    /**
     * 0 means no deadline; otherwise refreshNotification resets everything once the current time
     * passes it.
     */
    private long timeoutTime;
    private static final int TRANSFER_SUCC = 1;
    private static final int TRANSFER_FAIL = 2;
    private static final int SHOW_NEW_FILE = 3;
    /**
     * 0 means in progress; otherwise it holds one of the three constants above.
     */
    private int transferState = 0;

    /**
     * Text last posted; refreshNotification skips rebuilding when the new text matches it.
     */
    private String lastText = "";

    public static ServiceNotifier getInstance() {
        return INSTANCE;
    }

    void startNotification(Intent contentIntent) {
        AlogLogger.info("AMB_SDK_Notify", "start notification");
        this.contentIntent = contentIntent;
        notifying = true;
        lastText = "";
    }

    /**
     * The foreground is kept while a transfer is shown, so its status is not removed.
     */
    void stopNotification() {
        AlogLogger.info("AMB_SDK_Notify", "stop notification");
        if (notifying && !transferring) {
            stopForeground();
        }
        notifying = false;

        refreshNotification();
    }

    void startTransferNotification(Intent contentIntent) {
        AlogLogger.info("AMB_SDK_Notify", "start transfer notification");
        this.contentIntent = contentIntent;
        transferring = true;
        transferState = 0;
        lastText = "";
        // 24 hours in milliseconds, as the deadline for a transfer that has just started.
        timeoutTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;

        refreshNotification();
    }

    void stopTransferNotification() {
        AlogLogger.info("AMB_SDK_Notify", "stop transfer notification");
        transferring = false;
        refreshNotification();
    }

    void dismiss() {
        stopForeground();
    }

    /**
     * Sets SHOW_NEW_FILE, which makes later refreshNotification calls leave this alert in place
     * until startTransferNotification or finishTransfer changes the state.
     */
    void notifyNewFile(ShareRequest shareRequest) {
        if (!notifying) {
            return;
        }

        Context context = AmoebaService.getContext();
        AmoebaService service = AmoebaService.getInstance();

        if (context == null || service == null) {
            AlogLogger.info("AMB_SDK_Notify", "Service not started!!!");
            return;
        }

        // The file count fills a plural string, which is then inserted with the sender's name.
        String text = context.getString(R.string.notify_new_file, shareRequest.senderName,
                context.getResources().getQuantityString(R.plurals.text_file, shareRequest.resources.size(), shareRequest.resources.size()));
        transferState = SHOW_NEW_FILE;

        createChannels(context);

        AlogLogger.info("AMB_SDK_Notify", "notify: " + text);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, HIGH_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.notify_title))
                .setContentText(text)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_logo_transperent : R.drawable.ic_logo)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                ;
        if (contentIntent != null) {
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE));
        }

        service.startForeground(FOREGROUND_NOTIFY_ID, notificationBuilder.build());
        lastText = text;
    }


    void finishTransfer(boolean success) {
        if (success) {
            transferState = TRANSFER_SUCC;
        } else {
            transferState = TRANSFER_FAIL;
        }
        // A finished transfer stays visible for 20 seconds, removed by the first refresh after
        // that.
        timeoutTime = System.currentTimeMillis() + 20000;
        transferredBytes = 0;
        refreshNotification();
    }

    void updateProgress(long progress, long total) {
        transferredBytes = progress;
        totalBytes = total;

        refreshNotification();
    }

    void refreshNotification() {
        Context context = AmoebaService.getContext();
        AmoebaService service = AmoebaService.getInstance();

        if (context == null || service == null) {
            AlogLogger.info("AMB_SDK_Notify", "Service not started!!!");
            return;
        }

        // The deadline is checked only when this method runs. For example, after finishTransfer at
        // time T, a refresh later than T plus 20000 ms resets all transfer state and removes the
        // notification.
        if (timeoutTime != 0 && System.currentTimeMillis() > timeoutTime) {
            AlogLogger.info("AMB_SDK_Notify", "Timeout");
            transferring = false;
            timeoutTime = 0;
            transferState = 0;
            transferredBytes = 0;
            stopForeground();
            return;
        }

        // Without a transfer, nothing is posted here; new-file alerts come only from
        // notifyNewFile.
        if (!transferring) {
            return;
        }

        String text;
        boolean cancelable = true;

        switch (transferState) {
            case SHOW_NEW_FILE:
                return;

            case TRANSFER_SUCC:
                text = context.getString(R.string.notify_transmit_success);
                cancelable = false;
                break;

            case TRANSFER_FAIL:
                text = context.getString(R.string.notify_transmit_fail);
                cancelable = false;
                break;

            default:
            // The text depends on the bytes. Progress 0 shows waiting, 500 of 1000 shows the going
            // text with the formatted total, and 1000 of 1000 shows success.
            if (transferredBytes == 0) {
                text = context.getString(R.string.notify_transmit_waiting);
                cancelable = false;
            } else if (transferredBytes != totalBytes){
                text = context.getString(R.string.notify_transmit_going, MediaFileUtils.formatFileSize(totalBytes));
            } else {
                text = context.getString(R.string.notify_transmit_success);
                cancelable = false;
            }
        }

        createChannels(context);

        // The going text carries only the total size, so progress updates within one transfer post
        // nothing while the total is unchanged.
        if (text.equals(lastText)) {
            return;
        }

        AlogLogger.info("AMB_SDK_Notify", "notify: " + text + "  ongoing: " + cancelable);

        // cancelable feeds setOngoing, so the waiting, success and failure texts are not ongoing
        // and can be swiped away.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, LOW_CHANNEL_ID)
                .setOngoing(cancelable)
                .setContentTitle(context.getString(R.string.notify_title))
                .setContentText(text)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_logo_transperent : R.drawable.ic_logo)
                .setPriority(Notification.PRIORITY_DEFAULT)
        ;
        if (contentIntent != null) {
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        // Swiping the notification away broadcasts ACTION_NOTIFICATION_CANCELLED to
        // NotificationBroadcastReceiver.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(NotificationBroadcastReceiver.ACTION_NOTIFICATION_CANCELLED);

        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        service.startForeground(PROGRESS_NOTIFY_ID, notificationBuilder.build());
        lastText = text;
    }

    @TargetApi(26)
    public void createChannels(Context context) {
        // Runs once per instance; below Android 8.0 there is nothing to create, but the flag is
        // still set.
        if (channelsCreated) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(LOW_CHANNEL_ID,
                    context.getString(R.string.notify_channel_name_low),
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);


            channel = new NotificationChannel(HIGH_CHANNEL_ID,
                    context.getString(R.string.notify_channel_name_high),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        channelsCreated = true;
    }

    private void stopForeground() {
        AmoebaService service = AmoebaService.getInstance();

        if (service == null) {
            AlogLogger.info("AMB_SDK_Notify", "stopForeground: Service not started!!!");
            return;
        }

        // Passing true also removes the notification; contentIntent is cleared so a stale tap
        // target is not reused.
        service.stopForeground(true);
        contentIntent = null;
    }
}
