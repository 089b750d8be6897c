/*
 * Turns the main Looper's dispatch log lines into timing events for one FrameDispatcher. At each
 * start line it stores the wall-clock and thread CPU times and asks the dispatcher to begin stack
 * sampling. At each end line it signals the end, reports a block when the wall time is over the
 * threshold, and only then stops sampling. The start fields are shared between the two lines, so
 * the durations are correct only when each end line follows its own start line.
 */
package com.qualafen.crashreporter.core.monitor;

import android.os.SystemClock;
import android.util.Printer;

// Android 监控核心：Block 监控
// - 主线程 Looper Printer 监听：在 Looper 消息分发前后打点（见 BlockDetector.println）识别是否卡死，并采集方法栈方便定位;
// - PrinterDispatcher：将 Looper 日志分发给多个 Printer，避免覆盖；
// - 上报与日志：BlockReporter 支持全量上报或白名单上报，按天限制上报次数并按小时去重；BlockLogger 将方法栈信息写入日志；
// BlockDetector：Looper Printer 实现，监听以>开头表示任务开始，以<开头表示任务完成，判断任务的耗时，发现是否阻塞
public final class BlockDetector extends FrameObserver implements Printer {

    private FrameDispatcher dispatcher;
    private FrameForwarder forwarder;

    private long startTimestampMillis;
    private long startThreadTimestampMillis;

    BlockDetector(MonitorSettings settings, FrameDispatcher eventDispatcher, FrameForwarder frameForwarder) {
        super(settings);

        dispatcher = eventDispatcher;
        forwarder = frameForwarder;
    }

    @Override
    public void println(String msg) {
        // Returns at once when the dispatcher is missing or the shared settings are disabled, so
        // nothing is timed after BlockMonitor.stop.
        if (!isEnabled()) {
            return;
        }

        // 开始
        if (msg.charAt(0) == '>') {
            startTimestampMillis = System.currentTimeMillis(); // 记录消息处理开始的系统时间戳（毫秒）
            startThreadTimestampMillis = SystemClock.currentThreadTimeMillis(); // 线程时间
            onMessageStart(startTimestampMillis, startThreadTimestampMillis);
        } else if (msg.charAt(0) == '<') {
            long endTimestamp = System.currentTimeMillis();

            notifyMonitorEnd(endTimestamp);

            // Example: threshold 500 ms, start 1000, end 1700 gives 700 > 500, so a block is
            // reported; a duration of exactly 500 is not.
            if (isOverThreshold(endTimestamp)) {
                reportLongMessage(endTimestamp); // 有可能是一个耗时操作
            }

            onMessageEnd(endTimestamp, endTimestamp);
        }
    }

    private boolean isOverThreshold(long endTimestamp) {
        return endTimestamp - startTimestampMillis > getSettings().getThreshold(); // 消息处理时间大于阀值
    }

    private void reportLongMessage(long endTimestamp) {
        long endThreadTimestamp = SystemClock.currentThreadTimeMillis();
        long timecost = endTimestamp - startTimestampMillis; //消息执行时间
        long threadTimecost = endThreadTimestamp - startThreadTimestampMillis;
        // Drops samples whose thread CPU time is under 1 ms or whose durations exceed 10 s. For
        // example, wall 800 ms with CPU 0 ms is dropped, while wall 800 ms with CPU 120 ms is
        // passed on.
        if (isInvalidSample(timecost, threadTimecost)) {
            return;
        }

        // The two durations, not timestamps, go to the dispatcher, which hands them to each
        // BlockListener as timecost and threadTimecost.
        onMonitorStart(timecost, threadTimecost);
    }

    private void notifyMonitorEnd(long monitorEndTimestamp) {
        // monitor end
        onMonitorEnd(startTimestampMillis, monitorEndTimestamp);
    }

    private boolean isInvalidSample(long timecost, long threadTimecost) {
        return threadTimecost < 1L || timecost > 10000L || threadTimecost > 10000L;
    }

    @Override
    boolean isEnabled() {
        return dispatcher != null && dispatcher.isEnabled();
    }

    @Override
    public void onMessageStart(long wallStart, long cpuStart) {
        dispatcher.onMessageStart(wallStart, cpuStart);
    }

    @Override
    public void onMessageEnd(long wallEnd, long cpuEnd) {
        dispatcher.onMessageEnd(wallEnd, cpuEnd);
    }

    /**
     * 回调给FrameDispatcher的监听者
     */
    @Override
    public void onMonitorStart(long wallStart, long cpuStart) {
        dispatcher.onMonitorStart(wallStart, cpuStart);
    }

    @Override
    public void onMonitorEnd(long endWallTimestamp, long endCpuTimestamp) {
        dispatcher.onMonitorEnd(endWallTimestamp, endCpuTimestamp);
    }
}
