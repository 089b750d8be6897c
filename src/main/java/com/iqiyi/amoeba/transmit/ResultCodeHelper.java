/*
 * Builds the numeric code shown in transfer toasts and dialogs from the result's enum position and
 * a failure reason saved in the TransInfo shared preferences.
 */
package com.iqiyi.amoeba.transmit;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.amoeba.common.stats.TrackingKeys;
import com.iqiyi.amoeba.common.util.StringUtil;
import com.iqiyi.amoeba.sdk.listener.EventListener2;

public class ResultCodeHelper {
    // 千位及以上为result的序号，后三位为失败原因的分位值
    public static int computeResultCode(EventListener2.ResourceResult2 result, Context context) {
        // The ordinal fills the thousands and above; for example, ordinal 2 gives 2000.
        int resultCode = result.ordinal() * 1000;
        int detailCode = 0;

        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("TransInfo", Context.MODE_PRIVATE);
            // Reads the reason last saved under TrackingKeys.resultReason. The receive-side cancel
            // path writes this value just before calling here.
            String resultReason = sharedPreferences.getString(TrackingKeys.resultReason, "0");

            // Every line runs, so when several lines match, the last match wins. Three of the keys
            // match as prefixes rather than exact values. Example: ordinal 2 with a saved reason
            // equal to TrackingKeys.user gives 2000 + 2 = 2002. With a null context the result is
            // just 2000.
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.timeout) ? 1 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.user) ? 2 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.remote) ? 3 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.deviceLost) ? 4 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failConnect) ? 5 : detailCode;
            detailCode = (resultReason != null && resultReason.startsWith(TrackingKeys.failLan)) ? 6 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failBt) ? 7 : detailCode;
            detailCode = (resultReason != null && resultReason.startsWith(TrackingKeys.failJson)) ? 8 : detailCode;
            detailCode = (resultReason != null && resultReason.startsWith(TrackingKeys.failState)) ? 9 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failDisconnect) ? 10 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failWebserver) ? 11 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failDownload) ? 12 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failHttpConnect) ? 13 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failBtConnect) ? 14 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failPeerOffline) ? 15 : detailCode;
            detailCode = StringUtil.isEqual(resultReason, TrackingKeys.failHms) ? 16 : detailCode;
        }
        return resultCode + detailCode;
    }
}
