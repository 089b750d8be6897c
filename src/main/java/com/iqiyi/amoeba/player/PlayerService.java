/*
 * Runs as a foreground service that turns playback commands into Messenger messages for the client
 * that started it. Commands arrive either as direct calls from code holding the service, reached
 * through LocalBinder or PlayerManager, or as broadcasts caught by ActionReceiver, which maps each
 * action to the same method. The client Messenger comes from the start intent's extras, so every
 * message is dropped until a start command has delivered one. onCreate registers the receiver,
 * requests music audio focus and starts the foreground notification; onDestroy clears the
 * PlayerManager reference, unregisters the receiver and abandons focus.
 */
package com.iqiyi.amoeba.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.player.session.PlayerManager;

import java.util.Random;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * An inner class so it can call the service's methods; one instance at a time is kept in the
     * static actionReceiver and registered on the application context.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.iqiyi.amoeba.player.playing":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_PLAYING");
                    break;
                case "com.iqiyi.amoeba.player.pause":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_PAUSE");
                    pause();
                    break;
                case "com.iqiyi.amoeba.player.play":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_PLAY");
                    play();
                    break;
                case "com.iqiyi.amoeba.player.next":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_NEXT");
                    next();
                    break;
                case "com.iqiyi.amoeba.player.forward":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_FORWAORD");
                    forward();
                    break;
                case "com.iqiyi.amoeba.player.reword":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_REWORD");
                    rewind();
                    break;
                case "com.iqiyi.amoeba.player.prv":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_PRV");
                    previous();
                    break;
                // Close removes the notification and tells the client with what 103.
                case "com.iqiyi.amoeba.player.close":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_CLOSE");
                    cancelNotification();
                    break;
                // The lock action is only logged; it does not change playback.
                case "com.iqiyi.amoeba.player.lock":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_DESTROY");
                    break;
                // Destroy cancels the notification and then unregisters this receiver, so later
                // broadcasts go unhandled until registerActionReceiver runs again.
                case "com.iqiyi.amoeba.player.destroy":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_DESTROY");
                    releasePlayer();
                    break;
                // Unregister drops the receiver and leaves the notification in place.
                case "com.iqiyi.amoeba.player.unregister":
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_DESTROY");
                    unregisterActionReceiver();
                    break;
                // When audio becomes noisy, a pause broadcast is sent instead of calling pause
                // directly; it loops back through this same receiver and ends in pause().
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    AlogLogger.info("AMB_PLAY_playerService", "onReceive: ACTION_AUDIO_BECOMING_NOISY");
                    Intent in = new Intent();
                    in.setAction("com.iqiyi.amoeba.player.pause");
                    sendBroadcast(in);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * onBind returns a new instance each time, and every instance hands in-process clients this
     * same service object.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            // Return this instance so clients can call public methods
            return PlayerService.this;
        }
    }

    /**
     * channelName is replaced by a localized string in onCreate, before any channel is created.
     */
    private static String channelId = "my_channel_01";
    private static String channelName = "channel_name";

    public static String playerTag = "player_tag";
    private Random random;
    /**
     * Static, so it is shared across service instances; registerActionReceiver unregisters any
     * leftover instance before making a new one.
     */
    private static ActionReceiver actionReceiver;
    /**
     * Set on a transient focus loss, and cleared on gain or on a permanent loss.
     */
    private static boolean pausedByFocus = false;

    private NotificationManager notificationManager;
    /**
     * Each send stores a newly obtained Message here.
     */
    private Message message;
    /**
     * The client's reply channel, read from the start intent's extras. It is null until then, and
     * every send is skipped while it is null.
     */
    private Messenger messenger;

    @Override
    public void onCreate() {
        AlogLogger.info("AMB_PLAY_playerService", "onCreate: playerService");
        registerActionReceiver();
        channelName = getString(R.string.channel_name);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Requests lasting focus on the music stream with this service as the listener, so focus
        // changes arrive in onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        random = new Random();
        startForegroundNotification();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        AlogLogger.info("AMB_PLAY_playerService", "onUnbind()");
        return super.onUnbind(intent);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            // A non-null intent must carry extras with a Boolean under ForegroundService; if that
            // extra is missing, unboxing it throws.
            messenger = (Messenger) intent.getExtras().get("messenger");
            boolean bIsForegroundService =  (Boolean) intent.getExtras().get("ForegroundService");
            if(bIsForegroundService){
                startForegroundNotification();
            }
        }
        super.onStart(intent, startId);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlogLogger.info("AMB_PLAY_playerService", "onStartCommand");
        if (intent != null) {
            messenger = (Messenger) intent.getExtras().get("messenger");
            boolean bIsForegroundService =  (Boolean) intent.getExtras().get("ForegroundService");
            AlogLogger.info("AMB_PLAY_playerService", "onStartCommand, bIsForegroundService: " + bIsForegroundService);
            if(bIsForegroundService){
                startForegroundNotification();
            }
        }
        // super.onStartCommand calls onStart, so the extras are read twice and, when
        // ForegroundService is true, startForeground is called twice with the same id.
        return super.onStartCommand(intent, flags,  startId);
    }



    @Override
    public void onDestroy() {
        AlogLogger.info("AMB_PLAY_playerService", "onDestroy: playerService");
        PlayerManager.getInstance().setPlayerService(null);
        unregisterActionReceiver();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }


    /**
     * On O and later it reuses PlayerActivity.notification when that is set, under the same id
     * 8001. Otherwise it builds a silent placeholder notification, in a low-importance channel
     * with no sound on O and later, and starts the foreground with it. Any exception, such as a
     * refused startForeground, is only logged.
     */
    private void startForegroundNotification() {
        boolean bCreateNotification = true;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if(PlayerActivity.notification != null){
                    AlogLogger.info("AMB_PLAY_playerService", "startForeground, PlayerActivity.notification");
                    bCreateNotification = false;
                    startForeground(8001, PlayerActivity.notification);
                }
            }
            if(bCreateNotification) {
                Notification notification;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Calling createNotificationChannel again with the same id does not add a
                    // second channel, so repeated starts reuse it.
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(channel);
                    Notification.Builder builder = new Notification.Builder(getApplicationContext())
                            .setChannelId(channelId)
                            .setContentTitle("Wanplay Foreground service")
                            .setContentText("Wanplay Foreground service is running")
                            .setSmallIcon(R.drawable.ic_logo);

                    notification = builder.build();
                } else {
                    // The pre-O builder has no channel, and setSound(null) keeps the notification
                    // silent.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                    builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    builder.setSmallIcon(R.drawable.ic_logo);
                    builder.setContentTitle((CharSequence) "Wanplay Foreground service");
                    builder.setContentText("Wanplay Foreground service is running");
                    builder.setSound(null);
                    notification = builder.build();

                }
                notification.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                startForeground(8001, notification);
                AlogLogger.info("AMB_PLAY_playerService", "startForeground, bCreateNotification, notification");
            }

        }catch (Exception e){
            AlogLogger.error("AMB_PLAY_playerService", "startForeground start Fail!!");
        }
    }

    /**
     * Before O this clears everything the app posted; from O on, only the id 8001 the player posts. It then
     * sends what 103 to the client.
     */
    private void cancelNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.cancel(8001);
        else
            notificationManager.cancelAll();

        this.message = Message.obtain();
        if (this.message != null && messenger != null) {
            this.message.what = 103;
            try {
                messenger.send(this.message);
            }catch (RemoteException ex){
                ex.printStackTrace();
            }
        }

    }

    /**
     * Cancels the notification, which also sends what 103, then unregisters the static receiver;
     * audio focus stays held until onDestroy.
     */
    private void releasePlayer() {
        cancelNotification();
        if (actionReceiver != null) {
            this.getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

    }

    private void unregisterActionReceiver() {
        if (actionReceiver != null) {
            this.getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    /**
     * Message what 102 carries the requested state as a boxed Boolean in obj: play sends true and
     * pause sends false. The client acts on it.
     */
    private void sendPlaybackState(boolean playing){
        this.message = Message.obtain();
        this.message.what = 102;
        this.message.obj = playing;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }

        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }

    public void play() {
        sendPlaybackState(true);
    }

    public void pause() {
        sendPlaybackState(false);
    }

    /**
     * Sends a bare what 106, only when focus is lost for good.
     */
    private void notifyFocusLoss() {
        this.message = Message.obtain();
        this.message.what = 106;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }
        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }

    /**
     * next, previous, forward and rewind each send a bare message with their own what code: 104,
     * 105, 108 and 109.
     */
    public void next() {
        this.message = Message.obtain();
        this.message.what = 104;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }
        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }

    /**
     * A RemoteException from a dead client is printed and the command is lost, as with the other
     * sends.
     */
    public void previous() {
        this.message = Message.obtain();
        this.message.what = 105;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }
        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }

    public void forward() {
        this.message = Message.obtain();
        this.message.what = 108;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }
        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }

    public void rewind() {
        this.message = Message.obtain();
        this.message.what = 109;
        try {
            if(messenger != null){
                messenger.send(this.message);
            }
        }catch (RemoteException ex){
            ex.printStackTrace();
        }
    }


    /**
     * Unregisters any existing static receiver first, so a recreated service never leaves two
     * registered, then listens for all the command actions plus the noisy-audio broadcast.
     */
    private void registerActionReceiver() {
        if (actionReceiver != null) {
            this.getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.iqiyi.amoeba.player.pause");
        intentFilter.addAction("com.iqiyi.amoeba.player.play");
        intentFilter.addAction("com.iqiyi.amoeba.player.next");
        intentFilter.addAction("com.iqiyi.amoeba.player.prv");
        intentFilter.addAction("com.iqiyi.amoeba.player.forward");
        intentFilter.addAction("com.iqiyi.amoeba.player.reword");
        intentFilter.addAction("com.iqiyi.amoeba.player.close");
        intentFilter.addAction("com.iqiyi.amoeba.player.playing");
        intentFilter.addAction("com.iqiyi.amoeba.player.destroy");
        intentFilter.addAction("com.iqiyi.amoeba.player.unregister");
        intentFilter.addAction("com.iqiyi.amoeba.player.lock");
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.setPriority(1000);
        if(actionReceiver == null){
            actionReceiver = new ActionReceiver();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu, receivers registered at runtime must state whether they are exported;
            // NOT_EXPORTED still receives this app's own broadcasts and system broadcasts such as
            // the noisy-audio one.
            this.getApplicationContext().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getApplicationContext().registerReceiver(actionReceiver, intentFilter);
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AlogLogger.info("AMB_PLAY_playerService", "onAudioFocusChange: -------------AUDIOFOCUS_GAIN---------------");
                if (pausedByFocus) {
                    pausedByFocus = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                AlogLogger.info("AMB_PLAY_playerService", "onAudioFocusChange: -------------AUDIOFOCUS_LOSS---------------");
                pausedByFocus = false;
                notifyFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AlogLogger.info("AMB_PLAY_playerService", "onAudioFocusChange: -------------AUDIOFOCUS_LOSS_TRANSIENT---------------");
                pausedByFocus = true;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AlogLogger.info("AMB_PLAY_playerService", "onAudioFocusChange: -------------AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK---------------");
                pausedByFocus = true;
                break;
        }
    }
}
