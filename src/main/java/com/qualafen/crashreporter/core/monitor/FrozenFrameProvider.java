/*
 * Counts frame events from FrameForwarder and logs a per-second frame rate once a minute on the
 * TaskExecutor. Construction makes sure a frame_count file exists under the base path, reads
 * whether frame rate is enabled, and only then creates and schedules the minute task. The counters
 * are volatile because the forwarded callbacks write them and the minute task reads them; the
 * lifecycle callbacks only log.
 */
package com.qualafen.crashreporter.core.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.io.File;

import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.utils.ApmLogger;
import com.qualafen.crashreporter.utils.CommonUtils;
import com.qualafen.crashreporter.utils.FrameCountFile;
import com.qualafen.crashreporter.utils.TaskExecutor;

/**
 * 卡顿率相关的监控管理
 */
final class FrozenFrameProvider implements FrameForwarder.FrameListener, AppLifecycleListener {
    /**
     * 代表当前provider是否生效。
     */
    private boolean enabled = false;
    /**
     * Counts onFrameStart calls; totalFrameTime adds up the first argument of each call.
     */
    private volatile long frameCount = 0;

    private volatile long frameEndCount = 0;
    private volatile long totalFrameTime = 0;
    private volatile long lastTotalFrameTime = 0;
    private volatile long lastFrameEndCount = 0;

    /**
     * Counts minutes that passed with no frame end; it is never reset.
     */
    private volatile int retryCount = 0;

    private volatile boolean reportWritten = false;

    private Context context;
    private ReportConfig config;
    private MonitorSettings settings;
    private Runnable reportTask;

    FrozenFrameProvider(Context ctx, ReportConfig config, MonitorSettings config1) {
        logDebug("init FrozenFrameProvider");

        this.config = config;
        if (ctx instanceof Application) {
            context = ctx;
        } else {
            context = ctx.getApplicationContext();
        }
        initFrameReport();
        settings = config1;
        // Frames are counted, and the rate task exists, only when frame rate is enabled. Its first
        // run is one minute after construction.
        enabled = this.config.isFrameRateEnabled();
        if (this.config.isFrameRateEnabled()) {
            reportTask = new Runnable() {
                @Override
                public void run() {
                    // While no frame has ended, the task retries once a minute three times and
                    // then stops rescheduling: the checks at 60, 120 and 180 s repost, and the
                    // check at 240 s returns for good.
                    if (frameEndCount == 0 && retryCount < 3) {
                        retryCount++;
                        TaskExecutor.getInstance().postDelayed(reportTask, 60 * 1000);
                        return;
                    } else if (frameEndCount == 0 && retryCount >= 3) {
                        return;
                    }
                    // Average per second over the last minute: 3600 new frame ends gives 60. The
                    // first run after retries divides every end since construction by 60.
                    int frameRate = (int) ((frameEndCount - lastFrameEndCount) / 60);
                    lastFrameEndCount = frameEndCount;
                    ApmLogger.verbose("BlockRateProvider", "fps : " + frameRate);

                    TaskExecutor.getInstance().postDelayed(reportTask, 60 * 1000);
                }
            };

            TaskExecutor.getInstance().postDelayed(reportTask, 60 * 1000);
        }

    }

    private void initFrameReport() {
        logDebug("init frame report");
        String filePath = getFrameCountPath();
        // The reportWritten flag and the existence check keep the file from being created twice.
        if (reportWritten || FrameCountFile.exists(filePath)) {
            return;
        }
        FrameCountFile.create(filePath);
        reportWritten = true;
    }

    private void recordFrame(long frameTime) {
        logDebug("update data");
        // Nothing is counted when frame rate is disabled, so the counters stay at 0.
        if (enabled) {
            frameCount++;
            totalFrameTime += frameTime;
        }
    }

    private void recordFrameEnd() {
        if (enabled) {
            frameEndCount++;
        }
    }

    private String getFrameCountPath() {
        return CommonUtils.getBasePath(context) + File.separator + "frame_count";
    }

    private void logDebug(String message) {
        ApmLogger.debug("FrozenFrameProvider", "FrozenFrameProvider:" + message);
    }

    @Override
    public void onFrameStart(long wallTimeSpan, long cpuTimeSpan) {
        recordFrame(wallTimeSpan);
    }

    @Override
    public void onFrameEnd(long endWallTimestamp, long endCpuTimestamp) {
        recordFrameEnd();
    }

    @Override
    public void onForegroundToBackground(Activity activity) {
        logDebug("onForegroundToBackground");
        // do nothing
    }

    @Override
    public void onBackgroundToForeground(Activity activity, Boolean sessionActive) {
        logDebug("onBackgroundToForeground");
        // do nothing
    }
}
