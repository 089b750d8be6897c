/*
 * Links message timing events to stack sampling and to block listeners. Message start and end
 * start and stop the shared StackTraceCollector. A monitor-start event, which BlockDetector raises
 * only for messages over the threshold, is passed to every registered BlockListener in a task on
 * the TaskExecutor, not inside the Looper callback.
 */
package com.qualafen.crashreporter.core.monitor;

import java.util.ArrayList;

import com.qualafen.crashreporter.utils.TaskExecutor;

final class FrameDispatcher extends FrameObserver {

    private StackTraceCollector collector;
    private ArrayList<BlockListener> listeners = new ArrayList<>();

    interface BlockListener {
        void onBlockEvent(long timecost, long threadTimecost);
    }

    FrameDispatcher(MonitorSettings config, StackTraceCollector stackTraceCollector) {
        super(config);

        collector = stackTraceCollector;
    }

    void addListener(BlockListener listener) {
        // Null listeners are ignored; duplicates are kept and are called twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    boolean isEnabled() {
        return getSettings().isEnabled();
    }

    @Override
    public void onMessageStart(long wallStart, long cpuStart) {
        if (!isEnabled()) {
            return;
        }

        if (collector != null) {
            collector.start(); // 消息开始处理时开启栈采集
        }
    }

    @Override
    public void onMessageEnd(long wallEnd, long cpuEnd) {
        if (!isEnabled()) {
            return;
        }

        if (collector != null) {
            collector.stop();
        }
    }

    @Override
    public void onMonitorStart(final long wallStart, final long cpuStart) {
        if (!isEnabled() || listeners.size() <= 0) {
            return;
        }

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (BlockListener listener : listeners) {
                    // The arguments are the durations BlockDetector computed, delivered as
                    // timecost and threadTimecost.
                    listener.onBlockEvent(wallStart, cpuStart);
                }
            }
        });
    }
}
