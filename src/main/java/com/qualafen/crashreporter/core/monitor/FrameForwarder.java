/*
 * Passes monitor start and end events to one FrameListener, posting each call to the TaskExecutor.
 * Both are skipped when the shared settings are disabled or no listener was given.
 */
package com.qualafen.crashreporter.core.monitor;

import com.qualafen.crashreporter.utils.TaskExecutor;

final class FrameForwarder extends FrameObserver {

    interface FrameListener {
        void onFrameStart(long endTimestamp, long endThreadTimestamp);
        void onFrameEnd(long endTimestamp, long endThreadTimestamp);
    }

    private FrameListener listener;

    FrameForwarder(MonitorSettings config, FrameListener rateListener) {
        super(config);

        listener = rateListener;
    }

    @Override
    boolean isEnabled() {
        return getSettings().isEnabled();
    }

    @Override
    public void onMonitorStart(final long wallStart, final long cpuStart) {
        // Checked when the event arrives; disabling after the post does not cancel the queued
        // call.
        if (!isEnabled() || listener == null) {
            return;
        }
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // FrozenFrameProvider treats this first argument as the frame's time.
                listener.onFrameStart(wallStart, cpuStart);
            }
        });
    }

    @Override
    public void onMonitorEnd(final long endWallTimestamp, final long endCpuTimestamp) {
        if (!isEnabled() || listener == null) {
            return;
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
               listener.onFrameEnd(endWallTimestamp, endCpuTimestamp);
            }
        });
    }

}
