/*
 * Keeps the process in the foreground while casting continues in the background. Starting the
 * service posts a notification with the background-cast title and the current video's title, and
 * tapping it reopens CastActivity. Binding returns the service itself through CastBinder. The
 * static running flag is set in onCreate and cleared in onDestroy, so other code can check for the
 * service without binding to it.
 */
package com.iqiyi.amoeba.cast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.iqiyi.amoeba.cast.CastActivity;
import com.iqiyi.amoeba.cast.dlna.CastSession;
import com.iqiyi.amoeba.cast.dlna.CastVideo;
import com.iqiyi.amoeba.player.R;

/**
 * 投屏后台服务：投屏转到后台（悬浮窗）时保持前台通知，点击通知回到投屏控制界面
 */
public class CastService extends Service {
	public static final int NOTIFICATION_ID = 11;
	private static final String CHANNEL_HIGH = "channel_cast_high";
	/**
	 * Volatile because isRunning may be read from any thread while the lifecycle callbacks write
	 * it on the main thread.
	 */
	private static volatile boolean running;
	private final CastBinder binder = new CastBinder();

	public static boolean isRunning() {
		return running;
	}

	public class CastBinder extends Binder {
		public CastService getService() {
			return CastService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification());
		// Not sticky: if the system kills the process, the service is not recreated until it is
		// started again.
		return START_NOT_STICKY;
	}

	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating an existing channel again does
		// not add a second one, so every start may call this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_HIGH,
					getString(R.string.background_cast), NotificationManager.IMPORTANCE_HIGH));
		}
		Intent open = new Intent(this, CastActivity.class);
		// SINGLE_TOP reuses CastActivity when it is already on top, instead of stacking another
		// copy.
		open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
		CastVideo video = CastSession.getInstance().getDevice();
		return new NotificationCompat.Builder(this, CHANNEL_HIGH)
				.setContentTitle(getString(R.string.background_cast))
				.setContentText(video != null ? video.title : "")
				.setSmallIcon(R.drawable.icon_logo_transperent)
				.setContentIntent(pending)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		running = false;
		stopForeground(true);
		super.onDestroy();
	}
}
