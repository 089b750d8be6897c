/*
 * Singleton that runs Runnables on the main looper after a delay, using Messages tagged with
 * messageWhat that carry the Runnable as obj. postDelayed schedules a message at current uptime
 * plus the delay. removeCallbacks removes queued messages whose obj is that Runnable. MainHandler
 * runs the Runnable only while its owner is still reachable through the WeakReference.
 */
package com.huawei.hms.nearby;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public class MainThreadPoster {

    public static volatile MainThreadPoster mInst;

    /**
     * Posting, removal and dispatch all match on this value, so it must not change while messages
     * are queued.
     */
    public static int messageWhat;

    public MainHandler handler;

    public MainThreadPoster() {
        handler = new MainHandler(this);
    }

    public static MainThreadPoster getInstance() {
        if (mInst == null) {
            synchronized (MainThreadPoster.class) {
                if (mInst == null) {
                    mInst = new MainThreadPoster();
                }
            }
        }
        return mInst;
    }

    public void removeCallbacks(Runnable r) {
        // Handler.removeMessages with a null object removes every message with that what, so a
        // null Runnable returns early instead.
        if (r == null) {
            return;
        }
        handler.removeMessages(messageWhat, r);
    }

    public void postDelayed(Runnable r, long delay) {
        Message msg = handler.obtainMessage(messageWhat);
        msg.obj = r;
        // The delay is added to uptimeMillis, the clock sendMessageAtTime uses. For example, a
        // 2000 ms delay posted at uptime 10000 runs at uptime 12000.
        handler.sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay);
    }

    public static class MainHandler extends Handler {

        /**
         * Held weakly so the handler alone does not keep the poster alive.
         */
        public WeakReference<MainThreadPoster> ownerRef;

        public MainHandler(MainThreadPoster Loader) {
            super(Looper.getMainLooper());
            this.ownerRef = new WeakReference<>(Loader);
        }

        @Override
        public void handleMessage(Message msg) {
            MainThreadPoster ownerRef = this.ownerRef.get();
            if (ownerRef == null) {
                return;
            }
            if (msg.what == messageWhat) {
                if (msg.obj instanceof Runnable) {
                    ((Runnable) msg.obj).run();
                }
            }
        }
    }

}
