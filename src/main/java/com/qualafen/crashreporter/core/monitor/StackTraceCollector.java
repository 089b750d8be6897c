/*
 * Samples the main thread's stack on the loop handler thread while a Looper message is being
 * handled, with PeriodicTask providing the timing. Each sample builds a text dump of the thread
 * and its frames and wraps it in a report JSON object. Both replace the previous sample, so the
 * block listeners read whichever was stored last.
 */
package com.qualafen.crashreporter.core.monitor;

import android.content.Context;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.utils.CommonUtils;
import com.qualafen.crashreporter.utils.ReportBuilder;

class StackTraceCollector extends PeriodicTask {

    private int stackDepth = 100;
    private String cmdLine;
    private Thread thread;
    private JSONObject report;
    private String stackTrace;
    private Context context;
    private ReportConfig config;
    String basePath;
    private static final LinkedHashMap<Long, String> reportCache = new LinkedHashMap<>();

    public StackTraceCollector(Context ctx, String cmdLine, Thread thr, int stackDepth, long intervalMillis ,ReportConfig config, MonitorSettings settings) {
        super(intervalMillis);

        context = ctx;
        this.cmdLine = cmdLine;
        thread = thr;
        this.stackDepth = stackDepth;
        this.config = config;
	// Without settings, start() would never begin sampling.
	setSettings(settings);
        basePath = CommonUtils.getBasePath(context);
    }

    public StackTraceCollector(Context ctx, String cmdLine, Thread thr, ReportConfig config,MonitorSettings settings) {
        // Defaults are 100 frames and an interval of 0, which PeriodicTask turns into 300 ms.
        this(ctx, cmdLine, thr, 100, 0, config ,settings);
    }

    public JSONObject getReport() {
        return report;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    protected void collect() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCmd line: " + cmdLine + "\n");
        sb.append("\"main\"");
        sb.append(" prio=").append(thread.getPriority());
        sb.append(" tid=").append(thread.getId());
        sb.append(" " + thread.getState());
        sb.append("\n");
        StackTraceElement[] frames = thread.getStackTrace();
        // Frames beyond stackDepth are cut: a thread with 250 frames yields only its top 100 by
        // default.
        for (int i = 0; i < frames.length && i < stackDepth; i++) {
            sb.append("at ").append(frames[i].toString()).append("\n");
        }
        sb.append("\n");

        stackTrace = sb.toString();
        report = ReportBuilder.build(context, stackTrace, cmdLine, config, 5);
        try {
            report.put("btype", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
