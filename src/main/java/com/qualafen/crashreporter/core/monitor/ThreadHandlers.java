/*
 * Starts two named HandlerThreads when the class is first used and exposes the loop thread's
 * Handler, which runs the periodic stack sampling and the session reset.
 */
package com.qualafen.crashreporter.core.monitor;

import android.os.Handler;
import android.os.HandlerThread;

final class ThreadHandlers {

    private static LooperThread loopThread = null;
    private static LooperThread writerThread = null;

    static {
        loopThread = new LooperThread("loop");
        writerThread = new LooperThread("writer");
    }

    private static class LooperThread {
        private Handler handler = null;

        public LooperThread(String name) {
            HandlerThread thread = new HandlerThread("QYApm-" + name);
            thread.start();
            // getLooper on a started HandlerThread waits until its Looper is ready, so the Handler
            // is never built on a null Looper.
            handler = new Handler(thread.getLooper());
        }

        public Handler getHandler() {
            return handler;
        }
    }

    public static Handler getLoopHandler() {
        return loopThread.getHandler();
    }

}
