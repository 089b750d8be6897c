/*
 * Ticks are posted one at a time: each tick collects and reposts itself only if the running flag
 * is still set, so a stop between ticks ends the chain.
 */
package com.qualafen.crashreporter.core.monitor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs collect() again and again on the loop handler thread while running. start() does nothing
 * until settings are set and enabled; stop() always ends a running task.
 */
abstract class PeriodicTask {

    /**
     * Atomic because start and stop come from the main Looper thread while ticks read the flag on
     * the loop handler thread.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private MonitorSettings settings = null;

    private long intervalMillis;
    private Runnable tickTask = new Runnable() { //每次任务运行时执行收集栈信息;如果未停用,则再次发送此任务供自身执行.
        @Override
        public void run() {
            collect();
            if (running.get()) {
                ThreadHandlers.getLoopHandler().postDelayed(tickTask, intervalMillis);
            }
        }
    };

    PeriodicTask(long intervalMillis) {
        if (0 == intervalMillis) {
            // A zero interval falls back to 300 ms between ticks.
            this.intervalMillis = 300;
            return;
        }

        this.intervalMillis = intervalMillis;
    }

    public void start() {
        if (settings == null || !settings.isEnabled()) {
            return;
        }
        if (running.get()) {
            return;
        }
        running.set(true);
        // Clearing any queued tick first keeps a single chain active.
        ThreadHandlers.getLoopHandler().removeCallbacks(tickTask);
        // The first tick waits the warn threshold and later ticks wait the interval. With
        // threshold 1000 and interval 300, samples come at 800, 1100 and 1400 ms after start.
        ThreadHandlers.getLoopHandler().postDelayed(tickTask, settings.getWarnThreshold());
    }

    public void stop() {
        if (settings == null && !running.get()) {
            return;
        }
        if (!running.get()) {
            return;
        }
        running.set(false);
        ThreadHandlers.getLoopHandler().removeCallbacks(tickTask);
    }

    void setSettings(MonitorSettings settings) {
        this.settings = settings;
    }

    abstract void collect();
}
