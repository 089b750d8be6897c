/*
 * Holds the process-wide PrivacyPolicy and derives an access level for each privacy entry from it:
 * 1 with no policy, 2 when not licensed, 3 for a direct read and 4 otherwise. These match the
 * names in PrivacyConstants.LevelNames.
 */
package com.velreren.baselib.privacy;

import android.content.Context;
import android.text.TextUtils;

import com.velreren.baselib.privacy.support.PrivacyUtils;
import com.velreren.baselib.privacy.visit.PrivacyAccess;

import org.velreren.android.debuglog.DebugLog;

/**
 * 检查隐私访问策略的类
 */
public class PrivacyChecker {
    private static PrivacyPolicy policy;

    /**
     * 检查允许访问的条件是否成立
     *
     * @param pa       对应的隐私清单条目
     * @param interest 对应的interest
     * @return 访问级别
     */
    static int checkCondition(PrivacyAccess pa, String interest) {
        if (policy == null) {
            return 1;
        }
        if (DebugLog.isDebug()) {
            DebugLog.info("PrivacyApi", "[Condition] isLicensed:" + policy.isLicensed() + "; intervalLevel:" + pa.getIntervalLevel() + "; intervalTime:" + policy.getLimitSeconds(pa.getIntervalLevel()) + "; readWithPermission:" + pa.isReadWithPermission() + "; permission:" + pa.getPermission() + "; timeStamp:" + pa.getTimeStamp());
        }
        if (!policy.isLicensed()) {
            return 2;
        }
        // For entries not flagged read-with-permission, an empty permission, or one held by the
        // policy's context, returns 3.
        if (!pa.isReadWithPermission()) {
            boolean emptyPerm = TextUtils.isEmpty(pa.getPermission());
            boolean permitted = !TextUtils.isEmpty(pa.getPermission()) && PrivacyUtils.hasPermission(policy.getContext(), pa.getPermission());
            if (emptyPerm || permitted) {
                return 3;
            }
        }
        // 条件1:没有interest或者没有命中interest，命中则强制获取新的
        if (!TextUtils.isEmpty(interest) && pa.isAllowed(interest)) {
            // interest命中
            return 3;
        }
        // 条件2:时间间隔达到
        if (policy.getLimitSeconds(pa.getIntervalLevel()) >= 0) {
            // Math.abs makes a future timestamp count as elapsed time too. Example: with a 60
            // second limit and a timestamp 90 seconds old, 90000 > 60000, so the result is 3. A
            // negative limit skips this check and falls through to 4.
            long duration = Math.abs(System.currentTimeMillis() - pa.getTimeStamp());
            if (duration > policy.getLimitSeconds(pa.getIntervalLevel())  * 1000L) {
                // 达到时间间隔
                return 3;
            }
        }
        return 4;
    }


    static void setPolicy(PrivacyPolicy p) {
        policy = p;
    }

    static boolean isContextAllowed(Context context) {
        return policy != null ? policy.isPrivacyAllowed(context) : true;
    }

    static boolean isLicensed() {
        return policy != null ? policy.isLicensed() : true;
    }

    /**
     * 检查级别是否为DEFAULT或DIRECT
     * @param level 对应的隐私级别常量
     * @return bool
     */
    static boolean isLevelEnabled(int level) {
        // Levels 1 and 3 enable access; levels 2 and 4 do not.
        return level == 1 || level == 3;
    }

}
