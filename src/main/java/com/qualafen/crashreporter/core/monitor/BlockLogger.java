/*
 * Writes each block event to the log: it takes the collector's latest report, adds the wall and
 * thread CPU durations, and logs the JSON under the BLOCK tag.
 */
package com.qualafen.crashreporter.core.monitor;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualafen.crashreporter.utils.ApmLogger;

final class BlockLogger implements FrameDispatcher.BlockListener {
    private StackTraceCollector collector;

    BlockLogger(StackTraceCollector stackTraceProvider) {
        logDebug("init LoggerBlockProvider");

        collector = stackTraceProvider;
    }

    /**
     * 当FrameDispatcher中发生Block事件时回调，将方法栈及耗时写入日志
     */
    @Override
    public void onBlockEvent(long timecost, long threadTimecost) {
        // This is the collector's shared JSONObject, so the added fields are visible to other
        // readers too. It is null before the first stack sample, and then nothing is logged.
        JSONObject body = collector.getReport();
        if (body != null) {
            try {
                body.put("ttcost", threadTimecost);
                body.put("tcost", timecost);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log("BLOCK", body.toString());
        }
    }

    private void logDebug(String message) {
        ApmLogger.debug("BlockProvider", "BlockProvider:" + message);
    }
}
