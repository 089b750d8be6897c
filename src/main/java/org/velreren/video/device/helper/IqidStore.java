/*
 * Keeps the iqid state in one SharedPreferences file through SharedPreferenceUtils, with a getter
 * and setter per key. Getters return "", 0 or the default interval when nothing is stored. The
 * fetch time, interval and refresh flag sit under separate keys, so a decision about fetching has
 * to read each one. getValue and setValue reach any key of any named preference file.
 */
package org.velreren.video.device.helper;

import android.content.Context;

import org.velreren.basecore.sp.SharedPreferenceUtils;

/**
 * Stored state of the iqid: the id the server gave, the id made up while consent is missing,
 * when it was fetched and how often it may be fetched, and the OAID read from the vendor service.
 */
public final class IqidStore {
    private static final String SP_NAME = "qy_iqid_store";
    /**
     * One day in seconds (24 × 60 × 60 = 86400), returned while no interval has been stored.
     */
    private static final int DEFAULT_INTERVAL_SEC = 24 * 60 * 60;

    private IqidStore() {
    }

    public static String getCloudIqid(Context context) {
        return SharedPreferenceUtils.getString(context, "cloud_iqid", "", SP_NAME);
    }

    public static void setCloudIqid(Context context, String iqid) {
        SharedPreferenceUtils.putString(context, "cloud_iqid", iqid, SP_NAME);
    }

    public static String getFakeQyid(Context context) {
        return SharedPreferenceUtils.getString(context, "fake_qyid", "", SP_NAME);
    }

    public static void setFakeQyid(Context context, String qyid) {
        SharedPreferenceUtils.putString(context, "fake_qyid", qyid, SP_NAME);
    }

    public static long getLastFetchTime(Context context) {
        // Reads 0 until setLastFetchTime is called; the unit is whatever the caller stored.
        return SharedPreferenceUtils.getLong(context, "last_fetch_time", 0L, SP_NAME);
    }

    public static void setLastFetchTime(Context context, long time) {
        SharedPreferenceUtils.putLong(context, "last_fetch_time", time, SP_NAME);
    }

    public static int getFetchIqidSecInterval(Context context) {
        return SharedPreferenceUtils.getInt(context, "fetch_interval_sec", DEFAULT_INTERVAL_SEC, SP_NAME);
    }

    public static void setFetchIqidSecInterval(Context context, int seconds) {
        SharedPreferenceUtils.putInt(context, "fetch_interval_sec", seconds, SP_NAME);
    }

    /**
     * The server asks for a fresh fetch (and fresh device ids) with refresh = 1.
     */
    public static boolean isFetchNeedRefresh(Context context) {
        // Only exactly 1 counts as true; 0, any other stored number, or no entry all read as
        // false.
        return SharedPreferenceUtils.getInt(context, "fetch_refresh", 0, SP_NAME) == 1;
    }

    public static void setFetchNeedRefresh(Context context, int refresh) {
        // The int is stored as given, so storing 2 makes isFetchNeedRefresh read false.
        SharedPreferenceUtils.putInt(context, "fetch_refresh", refresh, SP_NAME);
    }

    public static String getOemOaidInfo(Context context) {
        return SharedPreferenceUtils.getString(context, "oem_oaid_info", "", SP_NAME);
    }

    public static void setOemOaidInfo(Context context, String info) {
        SharedPreferenceUtils.putString(context, "oem_oaid_info", info, SP_NAME);
    }

    public static String getValue(Context context, String spName, String key) {
        // The parameter order differs from SharedPreferenceUtils, which takes the key first and
        // the file name last. A missing value reads as "".
        return SharedPreferenceUtils.getString(context, key, "", spName);
    }

    public static void setValue(Context context, String spName, String key, String value) {
        SharedPreferenceUtils.putString(context, key, value, spName);
    }
}
