/*
 * Reads and writes pingback settings through PingbackPreferencesHelper under fixed keys, applying
 * defaults and fallbacks when reading. The use-post flag is cached in a static field after its
 * first read. The QoS dump interval lives only in memory and is never stored.
 */
package org.velreren.android.pingback.config;

import android.content.Context;

import org.velreren.android.pingback.internal.PingbackPreferencesHelper;

/**
 * 依赖android:context的配置项
 */
public class PingbackConfiguration {

    private static final String TAG = "PingbackManager.PingbackConfiguration";


    /**
     * Preference keys; each one is read by a getter below and written by the matching setter.
     */
    private static final String KEY_PINGBACK_SWITCH = "card_pingback";

    private static final String KEY_LIMIT_BODY_SIZE = "limit_body_size";

    private static final String KEY_LIMIT_NUM = "pingback_limitNum";

    private static final String KEY_USE_POST = "pingback_use_post";

    /**
     * 初始化时设值：1-默认使用post发送，小于0表示尚未读取
     */
    private static int sIsDefaultPost = -1;

    /**
     * 服鸡自动dump时间,默认15000ms
     */
    private static long sQosAutoDumpInterval = 15000;

    private PingbackConfiguration() {}

    /**
     * 打点开关，存储值为1（默认）时允许发送
     * @return 是否允许发送
     */
    public static boolean canSend(final Context context) {
        // A missing value counts as 1, so sending is on by default; any other stored value, such
        // as 0, turns it off.
        return PingbackPreferencesHelper.get(context, KEY_PINGBACK_SWITCH, 1) == 1;
    }

    public static int getPingbackLimitBodySize(final Context context) {
        int size = PingbackPreferencesHelper.get(
                context, KEY_LIMIT_BODY_SIZE, 500);
        // The stored value is in KB, so the default 500 gives 512000 bytes. A product that is zero
        // or negative falls back to 512000, for example a stored 2097152, whose product with 1024
        // wraps to Integer.MIN_VALUE.
        size *= 1024;
        if (size <= 0) size = 512000;
        return size;
    }

    public static int getPingbackLimitNum(final Context context) {
        int limitNum = PingbackPreferencesHelper.get(context,
                KEY_LIMIT_NUM, 20);
        // Zero or negative stored values fall back to the default of 20.
        if(limitNum <= 0) limitNum = 20;
        return limitNum;
    }

    public static long getQosDumpInterval(final Context context) {
        // Ignores the context; returns the in-memory field, which is 15000 ms unless
        // setQosDumpInterval changed it in this process.
        return sQosAutoDumpInterval;
    }

    public static boolean isDefaultPost(final Context context) {
        // The preference is read only on the first call. After that, only setPingbackUsePost
        // changes the cached answer, and any cached value other than 1 yields false.
        if ( sIsDefaultPost < 0 ) {
            sIsDefaultPost = PingbackPreferencesHelper.get(context, KEY_USE_POST, 1);
        }
        return sIsDefaultPost == 1;
    }

    /**
     * 设置接口发送的最大限制数
     * @param context android上下文
     * @param limitSize 限制数，单位KB
     */
    public static void setPingbackLimitBodySize(final Context context, int limitSize) {
        // Non-positive sizes are ignored, leaving the stored value as it was.
        if(limitSize <= 0) return;

        PingbackPreferencesHelper.set(context, KEY_LIMIT_BODY_SIZE, limitSize);
    }

    /**
     * 设置打点接口单次最大打点合并条数
     * @param context android上下文
     * @param limitNum 限制数
     */
    public static void setPingbackLimitNum(final Context context, int limitNum) {
        if(limitNum <= 0) return;

        PingbackPreferencesHelper.set(context, KEY_LIMIT_NUM, limitNum);
    }

    /**
     * 控制是否发送打点
     * @param context
     * @param ctrl 1为允许发送，0为禁掉发送，用于紧急灾备
     */
    public static void setPingbackSwitch(final Context context, int ctrl) {
        PingbackPreferencesHelper.set(context, KEY_PINGBACK_SWITCH, ctrl);
    }

    /**
     * 设置使用post
     * @param context
     * @param usePost 0/1
     */
    public static void setPingbackUsePost(final Context context, int usePost) {
        // The cache is updated along with the preference, so isDefaultPost sees the new value
        // without re-reading it.
        sIsDefaultPost = usePost;
        PingbackPreferencesHelper.set(context, KEY_USE_POST, usePost);
    }

    public static void setQosDumpInterval(final Context context, final long interval) {
        sQosAutoDumpInterval = interval;
    }
}
