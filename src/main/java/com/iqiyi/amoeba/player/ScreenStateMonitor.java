/*
 * Forwards screen-on and unlock broadcasts to the listener's refreshProgress, and screen-off
 * broadcasts to its onBackground. setListener installs the listener and registers the receiver on
 * first use. release clears the listener and unregisters the receiver, after which setListener can
 * register it again. The registered flag keeps the two calls paired, so the monitor never
 * unregisters a receiver that isn't registered, which Android rejects with an exception.
 */
package com.iqiyi.amoeba.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the screen going on and off for the player: screen on (or unlocked) asks the player to
 * refresh, screen off tells it that it went to the background.
 */
public class ScreenStateMonitor {

    public interface StateListener {
        void refreshProgress();

        void onBackground();
    }

    private final Context context;
    private StateListener listener;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts that arrive after release, or after setListener(null), are dropped here.
            if (listener == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                case Intent.ACTION_USER_PRESENT:
                    listener.refreshProgress();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    listener.onBackground();
                    break;
                default:
                    break;
            }
        }
    };

    public ScreenStateMonitor(Context context) {
        // The application context is kept so the monitor holds no Activity, and register and
        // unregister go through the same context object.
        this.context = context.getApplicationContext();
    }

    /**
     * Replacing the listener while registered only swaps the target; the receiver is not
     * registered a second time.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public void release() {
        listener = null;
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
