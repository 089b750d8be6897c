/*
 * Decides whether a block event is sent, and sends it. With reportAll set, every event is
 * reported. Otherwise an event must reach the block threshold, fit under a per-day count kept in
 * SharedPreferences, and have a stack digest not yet posted in the same clock hour. Sending saves
 * the report through ReportSender and then posts it only on Wi-Fi or Ethernet; the result is only
 * logged.
 */
package com.qualafen.crashreporter.core.monitor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.ArraySet;

import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.bean.BlockStatistics;
import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.utils.ApmLogger;
import com.qualafen.crashreporter.utils.CommonUtils;
import com.qualafen.crashreporter.utils.NetworkUtils;
import com.qualafen.crashreporter.utils.ReportSender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class BlockReporter implements FrameDispatcher.BlockListener {
    private Context context;
    private StackTraceCollector collector;
    private ReportConfig config;
    
    private final boolean reportAll;
    private final int maxPostsPerDay;
    private final SimpleDateFormat dayFormat, hourFormat;
    /**
     * Maps an hour key in yyyy-MM-dd:HH form to the stack digests posted in that hour. It lives in
     * memory only, so it starts empty in each process.
     */
    private final HashMap<String, Set<String>> postedBlocks;
    private SharedPreferences prefs;

    BlockReporter(Context ctx, ReportConfig config, StackTraceCollector collector, boolean postAll) {
        logDebug("init BlockProvider");
        this.config = config;
        // An Activity context is replaced by the application context, so the field does not keep
        // an Activity.
        if (ctx instanceof Application) {
            context = ctx;
        } else {
            context = ctx.getApplicationContext();
        }
        this.collector = collector;

        reportAll = postAll;
        maxPostsPerDay = this.config.getMaxBlockPostsPerDay();
        dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        hourFormat = new SimpleDateFormat("yyyy-MM-dd:HH");
        postedBlocks = new HashMap<>();
        prefs = ctx.getSharedPreferences("BLOCK_SHARE_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * 当FrameDispatcher中发生Block事件时回调
     */
    @Override
    public void onBlockEvent(long timecost, long threadTimecost) {
        logDebug("onBlockEvent timeCost = " + timecost + " threadTimeCost = " + threadTimecost);

        // 全量上报
        if (reportAll) {
            reportBlock(timecost, threadTimecost);
            return;
        }

        // 低于阈值不上报
        if (config.getBlockThreshold() > timecost) {
            // Uses the configured block threshold itself, while detection uses the smaller of the
            // block and warn thresholds, so events between the two stop here.
            return;
        }

        // 未超出最大上报限制
        String day = dayFormat.format(new Date());
        String hour = hourFormat.format(new Date());
        // On a new day the count is read as 0 and the date is stored at once; the stored count is
        // overwritten only when a post passes every check. Example: a stored count of 7 from
        // yesterday gives postCount 0, and a post today writes 1.
        boolean newDay = !day.equals(prefs.getString("TODAY_BLOCK_POST_DATE", ""));
        int postCount = newDay ? 0 : prefs.getInt("TODAY_BLOCK_POST_COUNT", 0);
        if (newDay) {
            // 新的一天，更新日期
            prefs.edit().putString("TODAY_BLOCK_POST_DATE", day).apply();
        }
        // A limit of 0 or less blocks every post in this mode.
        if (postCount >= maxPostsPerDay) {
            return;
        }

        // 一个小时内不上报相同的堆栈
        String blockStack = CommonUtils.digest(getCollector().getStackTrace());
        // Deduplication uses fixed clock hours, not a rolling 60 minutes: a stack posted at 10:59
        // can post again at 11:00.
        Set<String> postedStacks = postedBlocks.get(hour);
        if (postedStacks != null && postedStacks.contains(blockStack)) {
            return;
        }

        reportBlock(timecost, threadTimecost);
        if (postedStacks == null) {
            postedStacks = new ArraySet<>();
            postedBlocks.put(hour, postedStacks);
        }
        postedStacks.add(blockStack);
        // The count rises after reportBlock returns, whether or not the network post went through.
        prefs.edit().putInt("TODAY_BLOCK_POST_COUNT", ++postCount).apply();
    }

    private void reportBlock(long timecost, long threadTimecost) {
            JSONObject body = getCollector().getReport();
            if (body != null) {
	            String udid = CrashReporter.getInstance().getUdid();
                BlockStatistics statistics = new BlockStatistics(config.getPlatform(), config.getAppVersion(), "", udid);
                String recordId = ReportSender.createRecordId(context, statistics);
                try {
                    body.put("ttcost", threadTimecost);
                    body.put("tcost", timecost);
                    // Saving happens only when both put calls succeed; the post below runs either
                    // way.
                    ReportSender.saveReport(context, body, statistics);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                logDebug("postBlockReport result: " + sendReport(body, recordId));
            }
    }

    private boolean sendReport(JSONObject report, String recordId) {
        if(context == null) {
            logDebug("BlockHandler not initialized");
            return false;
        }

        if (!NetworkUtils.isWifiOrEthernet(context)) {
            logDebug("Send BlockReport: not in wifi or ethernet status");
            return false;
        }
        return ReportSender.postReport(report.toString(), recordId);
    }

    private StackTraceCollector getCollector() {
        return collector;
    }

    private void logDebug(String message) {
        ApmLogger.debug("BlockProvider", "BlockProvider:" + message);
    }
}
