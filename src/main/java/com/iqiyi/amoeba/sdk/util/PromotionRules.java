/*
 * Decides from the remote promotion config whether the promotion is open to this install, and
 * whether the user has gathered enough inviters for a monthly exchange. The promotion is active
 * only when the app version is in range, today falls inside the configured dates, the app channel
 * is listed and the device id falls inside the rollout ratio.
 */
package com.iqiyi.amoeba.sdk.util;

import android.content.Context;

import com.iqiyi.amoeba.common.AppInfo;
import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.config.bean.ExchangeRule;
import com.iqiyi.amoeba.common.config.bean.Promotion;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PromotionRules {

    /**
     * 是否符合活动资格
     */
    public static boolean isEligible(Context context) {
        int pIndex = PromotionRules.getMonthlyPoint();
        // Eligible only when the promotion is active and the stored inviter count is at least the
        // monthly point threshold, which is 5 by default.
        return PromotionRules.isPromotionActive(context) && PromotionUtils.getInstance().getInviterCount() >= pIndex;
    }

    /**
     * 一个月兑换所需点数
     */
    public static int getMonthlyPoint(){
        Promotion pInfo = ConfigUtil.getPromotion();
        int pIndex = 5;
        if (pInfo != null && pInfo.getExchangeRule() != null) {
            // The loop does not break, so when several rules share the month type the last one
            // wins.
            for (ExchangeRule er : pInfo.getExchangeRule()) {
                if ("month".equals(er.getType())) {
                    pIndex = er.getPoint();
                }
            }
        }
        return pIndex;
    }

    /**
     * 一季度兑换所需点数
     */
    public static int getSeasonPoint() {
        Promotion pInfo = ConfigUtil.getPromotion();
        int pIndex = 12;
        if (pInfo != null && pInfo.getExchangeRule() != null) {
            for (ExchangeRule er : pInfo.getExchangeRule()) {
                if ("season".equals(er.getType())) {
                    pIndex = er.getPoint();
                }
            }
        }
        return pIndex;
    }

    /**
     * 判断活动是否开启
     *
     * @return boolean
     */
    public static boolean isPromotionActive(Context context) {
        Promotion pInfo = ConfigUtil.getPromotion();
        int aVer = 0;
        try {
            // If the lookup fails, the version code stays 0 for the range check.
            aVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pInfo != null && pInfo.getMaxVer() != null && pInfo.getMinVer() != null
                && ConfigUtil.isAppVersionInRange(aVer, pInfo.getMaxVer(), pInfo.getMinVer())
                && pInfo.getPeriod() != null
                && pInfo.getPeriod().getStart() != null && pInfo.getPeriod().getEnd() != null
                && pInfo.getChannel() != null && context != null) {
            String[] cArr = pInfo.getChannel().split(",");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date pStartTime = sdf.parse(pInfo.getPeriod().getStart());
                Date pEndTime = sdf.parse(pInfo.getPeriod().getEnd());
                // Both dates parse as local midnight, so the promotion opens at the start of the
                // first day and closes at the start of the end day. The channel must match one
                // comma-separated entry exactly, and any parse failure returns false.
                return System.currentTimeMillis() > pStartTime.getTime()
                        && System.currentTimeMillis() < pEndTime.getTime()
                        && Arrays.asList(cArr).contains(AppInfo.getChannel())
                        && PromotionRules.matchesRatio(DeviceInfo2.getQiyiId(), pInfo.getRatio());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断ID是否在灰度范围内
     *
     * @return boolean
     */
    private static boolean matchesRatio(String promId, int ratio) {
        char lastChar = promId.toLowerCase().charAt(promId.length() - 1);
        // The ratio is a percentage spread over 16 hex digits: ratio 50 gives 8, so ids ending in
        // 0 to 7 are in range, and a last character outside 0-9 or a-f never matches.
        int targetRatio = (int) (ratio / 6.25);
        char[] possibleValues = "0123456789abcdef".toCharArray();
        for (int i = 0; i<16; i++) {
            if (possibleValues[i] == lastChar) {
                return targetRatio > i;
            }
        }
        return false;
    }
}
