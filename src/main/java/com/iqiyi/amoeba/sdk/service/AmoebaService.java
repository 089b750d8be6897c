/*
 * Keeps a background Android service whose running state and worker thread live in static fields,
 * so any code can post work without holding a bound reference. getHandler lazily builds the
 * HandlerThread and its Handler, and postTask and postTaskDelayed go through it. onStartCommand
 * and onBind record the live instance that isRunning and getContext read. shutdown and onDestroy
 * stop Wi-Fi Direct on the worker thread, wait briefly, then clear that state.
 */
package com.iqiyi.amoeba.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;

/**
 * 后台服务进程
 */
public class AmoebaService extends Service {
	
	private AmoebaBinder binder;
	private static AmoebaService instance;

    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
	
	/** 全局 post 消息 */
	public static synchronized Handler getHandler(){
	    // Rebuilds the thread and handler when either is missing or the thread has quit, so a
	    // handler cleared by onDestroy is replaced on the next post.
	    if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("AmoebaService");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
	    return handler;
	}
	
	public static Context getContext(){
		return instance != null ? instance.getBaseContext() : null;
	}
	
	public static boolean isRunning(){
		return instance != null;
	}
	
	public static boolean postTask(Runnable task){
		return getHandler().post(task);
	}
	
	public static boolean postTaskDelayed(Runnable task, long delay){
		return getHandler().postDelayed(task, delay);
	}
	
	public static void shutdown(){
		postTask(new Runnable() {
			@Override
			public void run() {
				releaseResources();
			}
		});

		// 最多等待 2 秒终止
		int shutdownTimeoutMs = 20;
		while (shutdownTimeoutMs > 0) {
			if (WifiDirectManager.isStarted()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting rather than swallowing the
					// interruption.
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				break;
			}
			shutdownTimeoutMs--;
		}
				
		instance = null;
	}
	
	private static void releaseResources(){
		WifiDirectManager.getInstance().stop();
	}
	
	public AmoebaService() {
		binder = new AmoebaBinder();
		
		AlogLogger.info("AMB_SDK_", "service create");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		AlogLogger.info("AMB_SDK_", "service receive intent: " + intent);
		instance = this;
		
		String action = intent.getAction();
		if (action.equals("com.iqiyi.amoeba.sdk.service.START")){
            if (handlerThread == null) {
                handlerThread = new HandlerThread("AmoebaService");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
        }

		super.onStartCommand(intent, flags, startId);
		// Asks the system to restart the service and redeliver the last intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		AlogLogger.info("AMB_SDK_", "service destroyed");
		
		shutdown();
		// Quits the looper and nulls both fields, so a later getHandler call starts a fresh thread
		// instead of posting to a dead one.
		if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
		
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		AlogLogger.info("AMB_SDK_", "service onTaskRemoved");

		AmoebaClient.getInstance().removeWifiGroup();
		super.onTaskRemoved(rootIntent);
        // Stops the service once the app's task is swiped away, after the client has removed its group.
        stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		AlogLogger.info("AMB_SDK_", "service onBind");
		
		instance = this;
		return binder;
	}
	
	public class AmoebaBinder extends Binder {
	}

	public static AmoebaService getInstance() {
		return instance;
	}
}
