/*
 * Loads a transfer record from the "TransInfo" preference file into a TransInfo, flattens it into
 * a string map under TrackingKeys names, and passes that map to QosReporter. params is kept
 * between calls, so fillParams has to run before report for the posted values to be current.
 */
package com.iqiyi.amoeba.common.stats;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TransInfoManager {
    Map<String, String> params = new HashMap<>();
    /**
     * Posts whatever params holds now. That is an empty map if fillParams was never called, or
     * else the last filled values, since nothing clears the map after posting.
     */
    public void report() {
        QosReporter.getInstance().postTransQos(params);
    }
    public void fillParams(TransInfo transInfo) {
        // Clearing first stops keys from an earlier fill leaking into this report. Long fields
        // become decimal strings, so a duration of 1500 is sent as "1500" under txEt, and a null
        // extra goes in as a null value.
        params.clear();
        params.put(TrackingKeys.wifiFb, transInfo.network);
        params.put(TrackingKeys.txType, transInfo.carrier);
        params.put(TrackingKeys.isWeb, transInfo.platform);
        params.put(TrackingKeys.result, transInfo.channel);
        params.put(TrackingKeys.resultReason, transInfo.extra);
        params.put(TrackingKeys.nwType, transInfo.version);
        params.put(TrackingKeys.filesNum, String.valueOf(transInfo.startTime));
        params.put(TrackingKeys.totalSize, String.valueOf(transInfo.endTime));
        params.put(TrackingKeys.txListId, transInfo.userAgent);
        params.put(TrackingKeys.txEt, String.valueOf(transInfo.duration));
        params.put(TrackingKeys.txConEt, String.valueOf(transInfo.count));
        params.put(TrackingKeys.btEt, String.valueOf(transInfo.lastTime));
        params.put(TrackingKeys.isTx, transInfo.region);
    }

    public TransInfo loadInfo(Activity activity) {
        // With no activity, QosReporter's context is used instead. If that is also null, the
        // returned TransInfo keeps its field defaults, such as channel "DEFAULT" and a null extra.
        Context ctx = activity == null ? QosReporter.getInstance().getContext() : activity;
        TransInfo info = new TransInfo();
        if (ctx == null) return info;
        // Each value is read under the same key that fillParams later sends it as. A missing
        // string reads as "0" and a missing long as 0, so channel becomes "0" here rather than
        // "DEFAULT".
        String network = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.wifiFb, "0");
        String carrier = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.txType, "0");
        String platform = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.isWeb, "0");
        String channel = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.result, "0");
        String extra = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.resultReason, "0");
        String version = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.nwType, "0");
        Long startTime = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getLong(TrackingKeys.filesNum, 0);
        Long endTime = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getLong(TrackingKeys.totalSize, 0);
        String userAgent = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.txListId, "0");
        String region = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getString(TrackingKeys.isTx, "0");
        Long count = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getLong(TrackingKeys.txConEt, 0);
        Long duration = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getLong(TrackingKeys.txEt, 0);
        Long lastTime = ctx.getSharedPreferences("TransInfo", Context.MODE_PRIVATE).getLong(TrackingKeys.btEt, 0);
        info.network = network;
        info.carrier = carrier;
        info.platform = platform;
        info.channel = channel;
        info.extra = extra;
        info.version = version;
        info.userAgent = userAgent;
        info.region = region;
        info.startTime = startTime;
        info.endTime = endTime;
        info.count = count;
        info.duration = duration;
        info.lastTime = lastTime;
        return info;
    }
}
