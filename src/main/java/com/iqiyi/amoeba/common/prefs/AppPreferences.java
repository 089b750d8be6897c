/*
 * Keeps one process-wide holder for the app's default SharedPreferences and exposes typed read and
 * write pairs for flags, counters, timestamps, strings, a comma-joined key list and a JSON map,
 * each under its own fixed key. init or setPreferences must assign the store first. Accessors that
 * check for null then fall back to their default value or skip the write, while the rest call the
 * store directly and throw NullPointerException until it is set. Writes go through an Editor and
 * apply, except the password path, which uses commit and also mirrors the value to a file through
 * EncryptUtil. A few reads combine steps: getDeviceName builds and saves a name, and
 * getEncryptedPassword falls back to the file and re-encodes digit-only values.
 */
package com.iqiyi.amoeba.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.iqiyi.amoeba.common.util.EncryptUtil;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * The private constructor leaves INSTANCE as the only object of this class, so getInstance(), init
 * and every accessor share one preferences field.
 */
public class AppPreferences {
    /**
     * Created when the class loads, with preferences still null; nothing else creates an instance.
     */
    private final static AppPreferences INSTANCE = new AppPreferences();

    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the default SharedPreferences for the given context. Until this or setPreferences
     * runs, guarded methods return defaults and unguarded ones throw on the null field.
     */
    public static void init(Context context) {
        INSTANCE.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Swaps the backing store on the shared singleton, so every later read and write, from any
     * caller, goes to the new store.
     */
    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The backing store for every key in this class. It is null until init or setPreferences
     * assigns it, and the null checks in the guarded methods test this field.
     */
    private SharedPreferences preferences;

    private AppPreferences() {
    }

    /**
     * Absent means true; markFirstOpened is the only method here that writes it, and it writes
     * false.
     */
    private static final String PREF_APP_FIRST_OPEN = "pref_app_first_open";
    private static final String PREF_APP_FIRST_OPEN_VERSION = "pref_app_first_open_version";

    /**
     * With no store this returns false, even though the stored default is true, so a missing store
     * reads as not the first open.
     */
    public boolean isFirstOpen() {
        return null != preferences && preferences.getBoolean(PREF_APP_FIRST_OPEN, true);
    }

    /**
     * True while the first-open flag is unset, or when the saved version differs from newVersion
     * per StringUtil.isEqual. Example: flag false, saved version 2.1, newVersion 2.2, so the
     * version test makes this true.
     */
    public boolean needShowGuide(String newVersion) {
        return null != preferences && (preferences.getBoolean(PREF_APP_FIRST_OPEN, true) || !StringUtil.isEqual(newVersion, preferences.getString(PREF_APP_FIRST_OPEN_VERSION, null)));
    }

    /**
     * Returns null both when the store is missing and when markFirstOpened has never run.
     */
    public String getFirstOpenVersion() {
        String version = null;
        if (null != preferences) {
            version = preferences.getString(PREF_APP_FIRST_OPEN_VERSION, null);
        }
        return version;
    }

    /**
     * Both values go into one Editor and one apply, so the cleared flag and the version that
     * needShowGuide compares against are stored together.
     */
    public void markFirstOpened(String version) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_APP_FIRST_OPEN, false);
        editor.putString(PREF_APP_FIRST_OPEN_VERSION, version);
        editor.apply();
    }

    private static final String PREF_FIRST_PERMISSION_ALLOW = "pref_first_permission_allow";

    /**
     * Defaults to false; markFirstPermissionAllowed only ever sets it to true, and this class
     * never resets it.
     */
    public boolean isFirstPermissionAllowed() {
        return null != preferences && preferences.getBoolean(PREF_FIRST_PERMISSION_ALLOW, false);
    }

    public void markFirstPermissionAllowed() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_PERMISSION_ALLOW, true);
        editor.apply();
    }

    private static final String PREF_PRIVACY_AGREED = "pref_privacy_agreed";

    /**
     * getDeviceName returns an empty string until this reports true, so device naming depends on
     * this flag being set first.
     */
    public boolean isPrivacyAgreed() {
        return null != preferences && preferences.getBoolean(PREF_PRIVACY_AGREED, false);
    }

    /**
     * One-way: writes true, and no method in this class writes false to this key.
     */
    public void markPrivacyAgreed() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PRIVACY_AGREED, true);
        editor.apply();
    }


    private static final String PREF_STORAGE_PERMISSION_ASKED = "pref_storage_permission_asked";

    /**
     * Defaults to false and, with no store, also reads as false.
     */
    public boolean isStoragePermissionAsked() {
        return null != preferences && preferences.getBoolean(PREF_STORAGE_PERMISSION_ASKED, false);
    }

    public void markStoragePermissionAsked() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_STORAGE_PERMISSION_ASKED, true);
        editor.apply();
    }

    private static final String PREF_STORAGE_PERMISSION_REQUEST_TIME = "pref_storage_permission_request_time";

    /**
     * Stores the value as given without checking its unit or sign; getStoragePermissionRequestTime
     * returns it unchanged.
     */
    public void setStoragePermissionRequestTime(long time) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_STORAGE_PERMISSION_REQUEST_TIME, time);
        editor.apply();
    }

    /**
     * Returns 0 both when nothing was stored and when the store is missing, so callers cannot tell
     * those cases apart.
     */
    public long getStoragePermissionRequestTime() {
        long time = 0;
        if (null != preferences) {
            time = preferences.getLong(PREF_STORAGE_PERMISSION_REQUEST_TIME, 0);
        }
        return time;
    }

    private static final String PREF_LOCATION_PERMISSION_ASKED = "pref_location_permission_asked";

    /**
     * Defaults to false until markLocationPermissionAsked writes true.
     */
    public boolean isLocationPermissionAsked() {
        return null != preferences && preferences.getBoolean(PREF_LOCATION_PERMISSION_ASKED, false);
    }

    public void markLocationPermissionAsked() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_LOCATION_PERMISSION_ASKED, true);
        editor.apply();
    }

    private static final String PREF_SEND_PAGE_BUBBLE_POPUPED = "pref_send_page_bubble_popuped";

    /**
     * Defaults to false; markSendPageBubblePopuped is the only writer here and it writes true.
     */
    public boolean isSendPageBubblePopuped() {
        return null != preferences && preferences.getBoolean(PREF_SEND_PAGE_BUBBLE_POPUPED, false);
    }

    public void markSendPageBubblePopuped() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SEND_PAGE_BUBBLE_POPUPED, true);
        editor.apply();
    }
    private static final String PREF_SHOW_LIVE_CAST_RED_DOT = "pref_show_live_cast_red_dot";

    /**
     * The default is true, so the red dot reads as shown until setShowLiveCastRedDot(false) is
     * stored; a missing store still reads as false.
     */
    public boolean isShowLiveCastRedDot() {
        return null != preferences && preferences.getBoolean(PREF_SHOW_LIVE_CAST_RED_DOT, true);
    }

    public void setShowLiveCastRedDot(boolean show) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SHOW_LIVE_CAST_RED_DOT, show);
        editor.apply();
    }

    private static final String PREF_SHOW_RECEIVE_RED_DOT = "pref_show_receive_red_dot";

    /**
     * Unlike the live-cast dot, this one defaults to false and only shows after
     * setShowReceiveRedDot(true).
     */
    public boolean isShowReceiveRedDot() {
        return null != preferences && preferences.getBoolean(PREF_SHOW_RECEIVE_RED_DOT, false);
    }

    public void setShowReceiveRedDot(boolean show) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SHOW_RECEIVE_RED_DOT, show);
        editor.apply();
    }


    private static final String PREF_RECEIVE_PAGE_POSITION = "pref_receive_page_position";

    /**
     * -1 means either never saved or no store. markReceivePagePositionChanged treats any value of
     * 0 or more as a saved position.
     */
    public int getReceivePagePosition() {
        int position = -1;
        if (null != preferences) {
            position = preferences.getInt(PREF_RECEIVE_PAGE_POSITION, -1);
        }
        return position;
    }

    /**
     * Accepts any int, including negatives; a stored negative makes markReceivePagePositionChanged
     * skip its write, as if no position had been saved.
     */
    public void setReceivePagePosition(int position) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RECEIVE_PAGE_POSITION, position);
        editor.apply();
    }


    private static final String PREF_RECEIVE_PAGE_POSITION_CHANGE = "pref_receive_page_position_change";

    /**
     * Changes only the change flag and leaves the saved position as it is; the flag is only ever
     * set to true here.
     */
    public void markReceivePagePositionChanged() {
        if (null == preferences) {
            return;
        }
        // 仅在已保存过页面位置时标记位置已变化
        int position = getReceivePagePosition();
        // Example: after setReceivePagePosition(2) the check passes and the flag is written; on a
        // fresh install the position reads -1, so nothing is written.
        if (position >= 0) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_RECEIVE_PAGE_POSITION_CHANGE, true);
            editor.apply();
        }
    }

    private static final String PREF_DEVICE_NAME = "pref_device_name";

    /**
     * Returns the saved device name, or builds one from StoragePaths.getBrandModel when none is
     * saved, then saves it so later calls return the same text.
     */
    public String getDeviceName(Context context) {
        // Goes through getInstance(), which is this same object, so this is the privacy flag on
        // this store; without agreement the method returns an empty string and generates or saves
        // nothing.
        if (!AppPreferences.getInstance().isPrivacyAgreed()) {
            return "";
        }
        String name = null;
        if (null != preferences) {
            name = preferences.getString(PREF_DEVICE_NAME, null);
        }
        // A null or empty stored name, or a missing store, leads to building a new name.
        if (null == name || name.isEmpty()) {
            String brandModel = StoragePaths.getBrandModel(context);
            // The brand-model string "default" is replaced with NEW plus a random number reduced
            // modulo 10000, for example NEW4821, so each device that reports "default" gets a
            // varied name.
            if ("default".equals(brandModel)) {
                brandModel = "NEW" + (Math.abs(new Random().nextInt()) % 10000);
            }
            // Example: a brand-model of ABC_X10+ becomes ABC-X10- after both replacements.
            name = brandModel.replace("+", "-").replace("_", "-");
            // Keeps at most the first 16 characters; a 20-character name loses its last 4.
            if (name.length() > 16) {
                name = name.substring(0, 16);
            }
            // Saves the built name. If the store is missing, setDeviceName does nothing, so each
            // call builds a fresh name, and a "default" device gets a new random number each time.
            setDeviceName(name);
        }
        return name;
    }

    /**
     * Stores the name exactly as given, so names set here skip the character replacement and the
     * 16-character cap that getDeviceName applies to generated names.
     */
    public void setDeviceName(String name) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_DEVICE_NAME, name);
        editor.apply();
    }

    private static final String PREF_AVATAR_ID = "pref_avatar_id";

    /**
     * 0 both when unset and when the store is missing.
     */
    public int getAvatarId() {
        int id = 0;
        if (null != preferences) {
            id = preferences.getInt(PREF_AVATAR_ID, 0);
        }
        return id;
    }

    public void setAvatarId(int avatarId) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_AVATAR_ID, avatarId);
        editor.apply();
    }

    private static final String PREF_FEEDBACK_CONTENT = "pref_feedback_content";

    /**
     * Returns null when nothing is saved or the store is missing.
     */
    public String getFeedbackContent() {
        String content = null;
        if (null != preferences) {
            content = preferences.getString(PREF_FEEDBACK_CONTENT, null);
        }
        return content;
    }

    /**
     * On Android, putString with null removes the key, so a null argument clears any saved
     * content.
     */
    public void setFeedbackContent(String content) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_FEEDBACK_CONTENT, content);
        editor.apply();
    }

    private static final String PREF_FEEDBACK_CONTACT = "pref_feedback_contact";

    /**
     * Returns null when nothing is saved or the store is missing, like getFeedbackContent.
     */
    public String getFeedbackContact() {
        String contact = null;
        if (null != preferences) {
            contact = preferences.getString(PREF_FEEDBACK_CONTACT, null);
        }
        return contact;
    }

    /**
     * Stored as given; a null contact removes the key, just as it does for the feedback content.
     */
    public void setFeedbackContact(String contact) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_FEEDBACK_CONTACT, contact);
        editor.apply();
    }

    private static final String PREF_FIRST_SCAN_MEDIA = "pref_first_scan_media";

    /**
     * True until markFirstScanMedia runs; with no store it reads false.
     */
    public boolean isFirstScanMedia() {
        return null != preferences && preferences.getBoolean(PREF_FIRST_SCAN_MEDIA, true);
    }

    /**
     * Despite writing false, this records that the first scan has happened; after it runs,
     * isFirstScanMedia returns false.
     */
    public void markFirstScanMedia() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FIRST_SCAN_MEDIA, false);
        editor.apply();
    }

    private final static String PREF_SHOW_RATING = "pref_show_rating";

    /**
     * From here on, many accessors call the store without a null check, so they need init or
     * setPreferences to have run, or they throw NullPointerException.
     */
    public boolean isShowRating() {
        return preferences.getBoolean(PREF_SHOW_RATING, false);
    }

    public void setShowRating(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SHOW_RATING, value);
        editor.apply();
    }

    private final static String PREF_RATING_LAST_RESET_VERSION = "pref_rating_last_reset_version";

    /**
     * Returns an empty string, not null, when no reset version has been saved.
     */
    public String getRatingLastResetVersion() {
        return preferences.getString(PREF_RATING_LAST_RESET_VERSION, "");
    }

    public void setRatingLastResetVersion(String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_RATING_LAST_RESET_VERSION, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_SWITCH_ON = "pref_rating_params_switch_on";

    /**
     * Defaults to false when never saved.
     */
    public boolean isRatingParamsSwitchOn() {
        return preferences.getBoolean(PREF_RATING_PARAMS_SWITCH_ON, false);
    }

    public void setRatingParamsSwitchOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_RATING_PARAMS_SWITCH_ON, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_RATIO = "pref_rating_params_ratio";

    /**
     * -1 when never saved, so an unset ratio can be told apart from any ratio of 0 or more.
     */
    public int getRatingParamsRatio() {
        return preferences.getInt(PREF_RATING_PARAMS_RATIO, -1);
    }

    public void setRatingParamsRatio(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_RATIO, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_VERSION = "pref_rating_params_version";

    public void setRatingParamsVersion(String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_RATING_PARAMS_VERSION, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_MARKET_SCORE = "pref_rating_params_market_score";

    /**
     * Integer.MAX_VALUE when never saved, the same unset default used by the duration,
     * transfer-count and interval thresholds below.
     */
    public int getRatingParamsMarketScore() {
        return preferences.getInt(PREF_RATING_PARAMS_MARKET_SCORE, Integer.MAX_VALUE);
    }

    public void setRatingParamsMarketScore(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_MARKET_SCORE, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_PLAY_DURATION_IN_MINUTES = "pref_rating_params_play_duration_in_minutes";

    /**
     * Integer.MAX_VALUE when never saved; the stored value is returned unchanged.
     */
    public int getRatingParamsPlayDurationInMinutes() {
        return preferences.getInt(PREF_RATING_PARAMS_PLAY_DURATION_IN_MINUTES, Integer.MAX_VALUE);
    }

    public void setRatingParamsPlayDurationInMinutes(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_PLAY_DURATION_IN_MINUTES, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_TRANSFER_TIMES = "pref_rating_params_transfer_times";

    /**
     * Integer.MAX_VALUE when never saved, like the other rating thresholds.
     */
    public int getRatingParamsTransferTimes() {
        return preferences.getInt(PREF_RATING_PARAMS_TRANSFER_TIMES, Integer.MAX_VALUE);
    }

    public void setRatingParamsTransferTimes(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_TRANSFER_TIMES, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_INTERVAL_IN_DAYS = "pref_rating_params_interval_in_days";

    /**
     * Integer.MAX_VALUE when never saved, like the other rating thresholds.
     */
    public int getRatingParamsIntervalInDays() {
        return preferences.getInt(PREF_RATING_PARAMS_INTERVAL_IN_DAYS, Integer.MAX_VALUE);
    }

    public void setRatingParamsIntervalInDays(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_INTERVAL_IN_DAYS, value);
        editor.apply();
    }

    private final static String PREF_RATING_PARAMS_LIMIT = "pref_rating_params_limit";

    /**
     * -1 when never saved, matching the ratio's unset default.
     */
    public int getRatingParamsLimit() {
        return preferences.getInt(PREF_RATING_PARAMS_LIMIT, -1);
    }

    public void setRatingParamsLimit(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_PARAMS_LIMIT, value);
        editor.apply();
    }

    private final static String PREF_SEND_SUCCESS_COUNT = "pref_send_success_count";

    /**
     * 0 when never saved.
     */
    public int getSendSuccessCount() {
        return preferences.getInt(PREF_SEND_SUCCESS_COUNT, 0);
    }

    /**
     * Read, add one, then write. Example: a stored 4 becomes 5; with nothing stored the first call
     * writes 1.
     */
    public void incrementSendSuccessCount() {
        int count = getSendSuccessCount();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_SEND_SUCCESS_COUNT, count + 1);
        editor.apply();
    }

    private final static String PREF_PLAY_TOTAL_TIME = "pref_play_total_time";

    /**
     * Running total, 0 until the first addPlayTotalTime.
     */
    public long getPlayTotalTime() {
        return preferences.getLong(PREF_PLAY_TOTAL_TIME, 0L);
    }

    /**
     * Adds the argument to the stored total as is, with no unit check. Example: 120000 stored plus
     * 60000 gives 180000.
     */
    public void addPlayTotalTime(long milli) {
        long total = getPlayTotalTime();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_PLAY_TOTAL_TIME, milli + total);
        editor.apply();
    }

    private final static String PREF_RATING_DIALOG_COUNT = "pref_rating_dialog_count";

    /**
     * 0 when never saved; setRatingDialogCount overwrites it with the caller's value instead of
     * incrementing.
     */
    public int getRatingDialogCount() {
        return preferences.getInt(PREF_RATING_DIALOG_COUNT, 0);
    }

    public void setRatingDialogCount(int count) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_RATING_DIALOG_COUNT, count);
        editor.apply();
    }

    private final static String PREF_RATING_DIALOG_LAST_TIME = "pref_rating_dialog_last_time";

    /**
     * 0 when no dialog time has been saved.
     */
    public long getRatingDialogLastTime() {
        return preferences.getLong(PREF_RATING_DIALOG_LAST_TIME, 0L);
    }

    public void setRatingDialogLastTime(long milli) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_RATING_DIALOG_LAST_TIME, milli);
        editor.apply();
    }

    private static final String PREF_AVATAR_RECEIVE_ICON_SHOWN = "pref_avatar_receive_icon_shown";

    /**
     * Guarded like the earlier flags: false when unset or with no store.
     */
    public boolean isAvatarReceiveIconShown() {
        return null != preferences && preferences.getBoolean(PREF_AVATAR_RECEIVE_ICON_SHOWN, false);
    }

    /**
     * One-way: only writes true.
     */
    public void markAvatarReceiveIconShown() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_AVATAR_RECEIVE_ICON_SHOWN, true);
        editor.apply();
    }

    private final static String PREF_CHAT_MESSAGE = "pref_chat_message";

    /**
     * Returns an empty string, not null, when no message has been saved.
     */
    public String getChatMessage() {
        return preferences.getString(PREF_CHAT_MESSAGE, "");
    }

    /**
     * A null message removes the key, after which getChatMessage returns an empty string again.
     */
    public void setChatMessage(String msg) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_CHAT_MESSAGE, msg);
        editor.apply();
    }

    //file 使用排序的状态
    private final static String PREF_VIDEO_SORT = "pref_video_sort";

    /**
     * Defaults to 11 when never saved, the same unset default as getOrderLastType.
     */
    public int getVideoSort() {
        return preferences.getInt(PREF_VIDEO_SORT, 11);
    }

    public void setVideoSort(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_VIDEO_SORT, value);
        editor.apply();
    }

    //视频文件大小过滤
    private final static String PREF_FILE_FILTER_VIDEO_SIZE = "pref_file_filter_video_size";

    /**
     * Defaults to 5 when never saved; whether the filter applies is kept separately in
     * PREF_FILE_FILTER_VIDEO_SIZE_ON.
     */
    public int getFileFilterVideoSize() {
        return preferences.getInt(PREF_FILE_FILTER_VIDEO_SIZE, 5);
    }

    public void setFileFilterVideoSize(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_FILE_FILTER_VIDEO_SIZE, value);
        editor.apply();
    }

    private final static String PREF_FILE_FILTER_VIDEO_SIZE_ON = "pref_file_filter_video_size_on";

    /**
     * The size filter is off by default, independent of the stored size value.
     */
    public boolean isFileFilterVideoSizeOn() {
        return preferences.getBoolean(PREF_FILE_FILTER_VIDEO_SIZE_ON, false);
    }

    public void setFileFilterVideoSizeOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FILE_FILTER_VIDEO_SIZE_ON, value);
        editor.apply();
    }

    //隐藏文件过滤
    private final static String PREF_FILE_FILTER_DISPLAY_HIDDEN_FILE_ON = "pref_file_filter_display_hidden_file_on";

    /**
     * Defaults to false when never saved.
     */
    public boolean isFileFilterDisplayHiddenFileOn() {
        return preferences.getBoolean(PREF_FILE_FILTER_DISPLAY_HIDDEN_FILE_ON, false);
    }

    public void setFileFilterDisplayHiddenFileOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FILE_FILTER_DISPLAY_HIDDEN_FILE_ON, value);
        editor.apply();
    }

    //视频时长过滤
    private final static String PREF_FILE_FILTER_VIDEO_DURATION = "pref_file_filter_video_duration";

    /**
     * Defaults to 0 when never saved; it is paired with the separate on or off switch below.
     */
    public int getFileFilterVideoDuration() {
        return preferences.getInt(PREF_FILE_FILTER_VIDEO_DURATION, 0);
    }

    public void setFileFilterVideoDuration(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_FILE_FILTER_VIDEO_DURATION, value);
        editor.apply();
    }

    private final static String PREF_FILE_FILTER_VIDEO_DURATION_ON = "pref_file_filter_video_duration_on";

    /**
     * The duration filter is off by default.
     */
    public boolean isFileFilterVideoDurationOn() {
        return preferences.getBoolean(PREF_FILE_FILTER_VIDEO_DURATION_ON, false);
    }

    public void setFileFilterVideoDurationOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FILE_FILTER_VIDEO_DURATION_ON, value);
        editor.apply();
    }

    /**
     * 检测过的视频链接key
     */
    public final static String PREF_VIDEO_KEYS = "pref_video_keys";
    /**
     * 检测过的其他文件链接key
     */
    public final static String PREF_FILE_KEYS = "pref_file_keys";

    /**
     * Returns null, not an empty list, when nothing is stored, so callers must check for null.
     * Otherwise the stored text is split on commas.
     */
    public List<String> getKeys(boolean isVideo) {
        String key = isVideo ? PREF_VIDEO_KEYS : PREF_FILE_KEYS;
        List<String> list = null;
        String result = preferences.getString(key, "");
        if (TextUtils.isEmpty(result)) {
            return list;
        }
        // String.split drops trailing empty parts, so "a,b," yields [a, b]; an entry that
        // contained a comma when saved comes back as two entries.
        String resultEx[] = result.split(",");
        // Copies into an ArrayList because Arrays.asList is fixed-size; the returned list can have
        // items added or removed.
        list = new ArrayList<>((Arrays.asList(resultEx)));
        return list;
    }

    /**
     * Joins at most the first 36 entries with commas and stores them under the video or file key.
     * A null list leaves the stored value as it was.
     */
    public void setKeys(List<String> keys, boolean isVideo) {
        if (keys == null) {
            return;
        }
        int size = keys.size();
        String key = isVideo ? PREF_VIDEO_KEYS : PREF_FILE_KEYS;
        // Reassigns keys to a subList view, so the caller's list is not shortened. Example: 40
        // entries keep indices 0 to 35 and drop the last 4.
        if (keys.size() > 36) {
            keys = keys.subList(0, 36);
        }
        // size is the count before truncation and is only tested for zero. An empty list stores an
        // empty string, which getKeys later reads back as null.
        String keyResult = size == 0 ? "" : keys.get(0);
        // Example: [a, b, c] builds "a", then "a,b", then "a,b,c".
        for (int i = 1; i < keys.size(); i++) {
            keyResult = keyResult + "," + keys.get(i);
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, keyResult);
        editor.apply();

    }

    //iphone iphone引导弹窗展示标记
    private final static String PREF_IOS_GUIDE = "pref_ios_guide";

    /**
     * Defaults to false when never saved.
     */
    public boolean isIosGuide() {
        return preferences.getBoolean(PREF_IOS_GUIDE, false);
    }

    public void setIosGuide(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_IOS_GUIDE, value);
        editor.apply();
    }

    //ios 首次安装引导标记
    public static final String PREF_ORIGIN_WEBMARK = "pref_origin_webmark";

    /**
     * Defaults to true; clearOriginWebmark is the only method here that writes it, and it writes
     * false.
     */
    public boolean isOriginWebmark() {
        return preferences.getBoolean(PREF_ORIGIN_WEBMARK, true);
    }

    public void clearOriginWebmark() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ORIGIN_WEBMARK, false);
        editor.apply();
    }

    //搜索服务器地址
    public static final String PREF_SEARCH_HOST = "pref_search_host";

    /**
     * Returns an empty string when no host has been saved.
     */
    public String getSearchHost() {
        return preferences.getString(PREF_SEARCH_HOST, "");

    }

    public void setSearchHost(String host) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SEARCH_HOST, host);
        editor.apply();
    }

    //服务器返回的超时时间
    private static final String PREF_BROWSER_TIMEOUT = "pref_browser_timeout";

    /**
     * 0 when never saved; the stored value is returned as is.
     */
    public long getBrowserTimeout() {
        return preferences.getLong(PREF_BROWSER_TIMEOUT, 0);
    }

    public void setBrowserTimeout(long timeout) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_BROWSER_TIMEOUT, timeout);
        editor.apply();
    }

    // 标记是否已询问放弃生成卡片结果
    private static final String PREF_HIDE_CARD_ASKED = "pref_hide_card_asked";

    /**
     * Guarded: false when unset or with no store.
     */
    public boolean isHideCardAsked() {
        return null != preferences && preferences.getBoolean(PREF_HIDE_CARD_ASKED, false);
    }

    /**
     * One-way: only writes true.
     */
    public void markHideCardAsked() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_HIDE_CARD_ASKED, true);
        editor.apply();
    }

    // 标记是否已询问展示生成卡片结果
    private static final String PREF_SHOW_CARD_ASKED = "pref_show_card_asked";

    /**
     * Kept under a key separate from the hide-card flag, so each question is remembered on its
     * own.
     */
    public boolean isShowCardAsked() {
        return null != preferences && preferences.getBoolean(PREF_SHOW_CARD_ASKED, false);
    }

    public void markShowCardAsked() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SHOW_CARD_ASKED, true);
        editor.apply();
    }

    // 伴刷apk版本，后台传值
    private static final String PREF_PROMOTION_APK_VERSION = "pref_promotion_apk_version";

    /**
     * Returns an empty string when never saved.
     */
    public String getPromotionApkVersion() {
        return preferences.getString(PREF_PROMOTION_APK_VERSION, "");
    }

    public void setPromotionApkVersion(String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PROMOTION_APK_VERSION, value);
        editor.apply();
    }

    // 伴刷apk key，后台传值
    private static final String PREF_PROMOTION_KEY = "pref_promotion_key";

    /**
     * Returns an empty string when never saved, like the version.
     */
    public String getPromotionKey() {
        return preferences.getString(PREF_PROMOTION_KEY, "");
    }

    public void setPromotionKey(String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PROMOTION_KEY, value);
        editor.apply();
    }

    // 卡片合发开关，默认打开
    private static final String PREF_CARD_MERGE_SWITCH_ON = "pref_card_merge_switch_on";

    /**
     * Defaults to true until setCardMergeSwitchOn(false) is stored.
     */
    public boolean isCardMergeSwitchOn() {
        return preferences.getBoolean(PREF_CARD_MERGE_SWITCH_ON, true);
    }

    public void setCardMergeSwitchOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_CARD_MERGE_SWITCH_ON, value);
        editor.apply();
    }

    // 卡片投放发送比例，默认-1
    private static final String PREF_CARD_POST_RATIO = "pref_card_post_ratio";

    /**
     * -1 when never saved.
     */
    public int getCardPostRatio() {
        return preferences.getInt(PREF_CARD_POST_RATIO, -1);
    }

    public void setCardPostRatio(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_CARD_POST_RATIO, value);
        editor.apply();
    }

    // 卡片投放开关，默认关闭
    private static final String PREF_CARD_POST_ON = "pref_card_post_on";

    /**
     * Defaults to false when never saved.
     */
    public boolean isCardPostOn() {
        return preferences.getBoolean(PREF_CARD_POST_ON, false);
    }

    public void setCardPostOn(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_CARD_POST_ON, value);
        editor.apply();
    }

    // 最后一次卡片投放时间，默认为0
    public static final String PREF_CARD_POST_LAST_TIME = "pref_card_post_last_time";

    /**
     * 0 when no post time has been saved.
     */
    public long getCardPostLastTime() {
        return preferences.getLong(PREF_CARD_POST_LAST_TIME, 0L);
    }

    public void setCardPostLastTime(long value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_CARD_POST_LAST_TIME, value);
        editor.apply();
    }

    //整理列表排序信息
    private final static String PREF_ORDER_LAST_TYPE = "pref_order_last_type";

    /**
     * Overwrites the saved type; getOrderLastType returns it, or 11 when never saved.
     */
    public void setOrderLastType(int type) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_ORDER_LAST_TYPE, type);
        editor.apply();
    }

    public int getOrderLastType() {
        return preferences.getInt(PREF_ORDER_LAST_TYPE, 11);
    }

    private final static String PERF_DOWNLOAD_REDSHOT = "pref_download_redshot";

    /**
     * Writes to the key named by PERF_DOWNLOAD_REDSHOT; isDownloadRedshot reads the same key.
     */
    public void setDownloadRedshot(boolean isRedshot) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PERF_DOWNLOAD_REDSHOT, isRedshot);
        editor.apply();
    }

    public boolean isDownloadRedshot() {
        return preferences.getBoolean(PERF_DOWNLOAD_REDSHOT, false);
    }

    private final static String PREF_CARD_GRIDT = "pref_card_gridt";

    /**
     * Serialises the whole map with Gson as one JSON string, so each call replaces every earlier
     * entry instead of merging.
     */
    public void setCardGridt(Map<String, Boolean> cardGridt) {
        final SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        editor.putString(PREF_CARD_GRIDT, gson.toJson(cardGridt));
        editor.apply();
    }

    /**
     * Returns a new map on each call. Edits to it are not stored until they are passed back
     * through setCardGridt.
     */
    public Map<String, Boolean> getCardGridt() {
        Map<String, Boolean> cardGridt = new HashMap<>();
        Gson gson = new Gson();
        String json = preferences.getString(PREF_CARD_GRIDT, null);
        if (!TextUtils.isEmpty(json)) {
            // Parses with the raw Map.class, so Gson builds its own map type and turns JSON true
            // or false into Boolean values. Example: {"a":true} reads back as a map with a mapped
            // to true.
            return gson.fromJson(json, Map.class);
        }
        // An empty map, not null, when nothing is saved.
        return cardGridt;
    }

    private final static String PREF_CARD_GUIDE_HIDE = "pref_card_guide_hide";

    /**
     * Defaults to false on read when never written.
     */
    public void setCardGuideHide(boolean isHide) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_CARD_GUIDE_HIDE, isHide);
        editor.apply();
    }

    public boolean isCardGuideHide() {
        return preferences.getBoolean(PREF_CARD_GUIDE_HIDE, false);
    }

    private final static String PREF_CARD_GUIDE_ALL_SELECT = "pref_card_guide_all_select";

    /**
     * Defaults to false on read when never written.
     */
    public void setCardGuideAllSelect(boolean isAllSelect) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_CARD_GUIDE_ALL_SELECT, isAllSelect);
        editor.apply();
    }

    public boolean isCardGuideAllSelect() {
        return preferences.getBoolean(PREF_CARD_GUIDE_ALL_SELECT, false);
    }

    /**
     * Keys are case-sensitive, so the mixed-case value here must match exactly for the getter and
     * setDownloadGuideRedShot to share one entry.
     */
    private final static String PREF_DOWNLOAD_GUIDE_REDSHOT = "pref_download_guide_redShot";

    public boolean isDownloadGuideRedShot() {
        return preferences.getBoolean(PREF_DOWNLOAD_GUIDE_REDSHOT, false);
    }

    private final static String PREF_DOWNLOAD_TAB_CLICK_COUNT = "pref_download_tab_click_count";

    /**
     * 0 when never saved; setDownloadTabClickCount stores whatever count the caller passes.
     */
    public int getDownloadTabClickCount() {
        return preferences.getInt(PREF_DOWNLOAD_TAB_CLICK_COUNT, 0);
    }

    private final static String PREF_DOWNLOAD_USED = "pref_download_used";

    /**
     * Defaults to false.
     */
    public boolean isDownloadUsed() {
        return preferences.getBoolean(PREF_DOWNLOAD_USED, false);
    }

    private final static String PREF_TRANSFER_TAB_CLICK_COUNT = "pref_transfer_tab_click_count";

    /**
     * 0 when never saved, independent of the download tab count.
     */
    public int getTransferTabClickCount() {
        return preferences.getInt(PREF_TRANSFER_TAB_CLICK_COUNT, 0);
    }

    private final static String PREF_TRANSFER_GUIDE_REDSHOT = "pref_transfer_guide_redShot";

    /**
     * The key also uses mixed case and must match setTransferGuideRedShot exactly.
     */
    public boolean isTransferGuideRedShot() {
        return preferences.getBoolean(PREF_TRANSFER_GUIDE_REDSHOT, false);
    }

    private final static String PREF_TRANSFER_USED = "pref_transfer_used";

    /**
     * Defaults to false.
     */
    public boolean isTransferUsed() {
        return preferences.getBoolean(PREF_TRANSFER_USED, false);
    }

    private final static String PREF_DOWNLOAD_ENTER_RED_SHOT = "pref_download_enter_red_shot";

    /**
     * Defaults to false; setDownloadEnterRedShot writes it.
     */
    public boolean isDownloadEnterRedShot() {
        return preferences.getBoolean(PREF_DOWNLOAD_ENTER_RED_SHOT, false);
    }

    /**
     * Writes the key that isDownloadGuideRedShot reads.
     */
    public void setDownloadGuideRedShot(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DOWNLOAD_GUIDE_REDSHOT, value);
        editor.apply();
    }

    /**
     * Overwrites the count with the given value; no increment happens here.
     */
    public void setDownloadTabClickCount(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_DOWNLOAD_TAB_CLICK_COUNT, value);
        editor.apply();
    }

    public void setDownloadUsed(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DOWNLOAD_USED, value);
        editor.apply();
    }

    /**
     * Overwrites the transfer count with the given value.
     */
    public void setTransferTabClickCount(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_TRANSFER_TAB_CLICK_COUNT, value);
        editor.apply();
    }

    public void setTransferGuideRedShot(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_TRANSFER_GUIDE_REDSHOT, value);
        editor.apply();
    }

    public void setTransferUsed(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_TRANSFER_USED, value);
        editor.apply();
    }

    public void setDownloadEnterRedShot(boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DOWNLOAD_ENTER_RED_SHOT, value);
        editor.apply();
    }

    /**
     * Public key constant; its default on read is false.
     */
    public final static String PREF_SELECTED_EDIT_GUIDE = "pref_selected_edit_guide";

    public void setSelectedEditGuide(boolean isShow) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SELECTED_EDIT_GUIDE, isShow);
        editor.apply();
    }

    public boolean isSelectedEditGuide() {
        return preferences.getBoolean(PREF_SELECTED_EDIT_GUIDE, false);
    }

    private final static String PREF_ENPRYPT_PWD = "pref_enprypt_pwd";

    /**
     * Digit-only input is Base64-encoded through EncryptUtil before storing; any other input is
     * stored unchanged.
     */
    public void setEncryptedPassword(String password) {
        if (StringUtils.isNumeric(password)) {
            password = EncryptUtil.encodeBase64(password);
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ENPRYPT_PWD, password);
        // commit writes synchronously before the file copy below; every other setter here uses
        // apply.
        editor.commit();

        // Mirrors the same stored text to a file, which getEncryptedPassword reads when the
        // preference is empty.
        EncryptUtil.writeEncryptFile(password);
    }

    /**
     * Reads the preference, falls back to the file copy when it is empty, then decodes anything
     * that is not digit-only.
     */
    public String getEncryptedPassword() {
        String result = preferences.getString(PREF_ENPRYPT_PWD, "");
        if (TextUtils.isEmpty(result)) {
            result = EncryptUtil.readEncryptFile();
        }
        // Example: a stored digit-only 1234 is returned as is and re-saved in encoded form through
        // setEncryptedPassword; an encoded value is Base64-decoded before it is returned.
        if (!StringUtils.isNumeric(result)) {
            result = EncryptUtil.decodeBase64(result);
        } else {
            setEncryptedPassword(result);
        }
        return result;
    }

    private final static String PREF_ENPRYP_ENSURE = "pref_enprypt_ensure";

    /**
     * Stores the flag with apply; isEnprypEnsure reads it back, false when never written.
     */
    public void setEnprypEnsure(boolean isShow) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ENPRYP_ENSURE, isShow);
        editor.apply();
    }

    public boolean isEnprypEnsure() {
        return preferences.getBoolean(PREF_ENPRYP_ENSURE, false);
    }

    private final static String PREF_ENPRYP_FIRST = "pref_enprypt_first";

    /**
     * Stored under its own key, separate from the ensure flag; false when never written.
     */
    public void setEnprypFirst(boolean isShow) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ENPRYP_FIRST, isShow);
        editor.apply();
    }

    public boolean isEnprypFirst() {
        return preferences.getBoolean(PREF_ENPRYP_FIRST, false);
    }

    private final static String PREF_SHOW_DEFAULT_PLAYER = "pref_show_default_player";

    /**
     * Defaults to false when never saved.
     */
    public boolean isShowDefaultPlayer() {
        return preferences.getBoolean(PREF_SHOW_DEFAULT_PLAYER, false);
    }

    public void setShowDefaultPlayer(boolean isSetDefaultPlayer) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_SHOW_DEFAULT_PLAYER, isSetDefaultPlayer);
        editor.apply();
    }

    private final static String PREF_DEFAULT_PLAYER_PARAMS_SWITCH_ON = "pref_default_player_params_switch_on";

    /**
     * Defaults to false, like the rating switch.
     */
    public boolean isDefaultPlayerParamsSwitchOn() {
        return preferences.getBoolean(PREF_DEFAULT_PLAYER_PARAMS_SWITCH_ON, false);
    }

    public void setDefaultPlayerParamsSwitchOn(boolean defaultPlayerParamsSwitchOn) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_DEFAULT_PLAYER_PARAMS_SWITCH_ON, defaultPlayerParamsSwitchOn);
        editor.apply();
    }

    private final static String PREF_DEFAULT_PLAYER_PARAMS_RATIO = "pref_default_player_params_ratio";

    /**
     * -1 when never saved, like the rating ratio.
     */
    public int getDefaultPlayerParamsRatio() {
        return preferences.getInt(PREF_DEFAULT_PLAYER_PARAMS_RATIO, -1);
    }

    public void setDefaultPlayerParamsRatio(int defaultPlayerParamsRatio) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_DEFAULT_PLAYER_PARAMS_RATIO, defaultPlayerParamsRatio);
        editor.apply();
    }

    private final static String PREF_DEFAULT_PLAYER_PARAMS_VERSION = "pref_default_player_params_version";

    public void setDefaultPlayerParamsVersion(String defaultPlayerParamsVersion) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_DEFAULT_PLAYER_PARAMS_VERSION, defaultPlayerParamsVersion);
        editor.apply();
    }

    private final static String PREF_DEFAULT_PLAYER_PARAMS_PLAY_DURATION_IN_MINUTES = "pref_default_player_params_play_duration_in_minutes";

    /**
     * Integer.MAX_VALUE when never saved, like the rating duration threshold.
     */
    public int getDefaultPlayerParamsPlayDurationInMinutes() {
        return preferences.getInt(PREF_DEFAULT_PLAYER_PARAMS_PLAY_DURATION_IN_MINUTES, Integer.MAX_VALUE);
    }

    public void setDefaultPlayerParamsPlayDurationInMinutes(int defaultPlayerParamsPlayDurationInMinutes) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_DEFAULT_PLAYER_PARAMS_PLAY_DURATION_IN_MINUTES, defaultPlayerParamsPlayDurationInMinutes);
        editor.apply();
    }

    private final static String PREF_PLAYER_NOTE_OPEN = "pref_player_note_open";

    /**
     * Defaults to true until setPlayerNoteOpen(false) is stored.
     */
    public boolean isPlayerNoteOpen() {
        return preferences.getBoolean(PREF_PLAYER_NOTE_OPEN, true);
    }

    public void setPlayerNoteOpen(boolean isOpen) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PLAYER_NOTE_OPEN, isOpen);
        editor.apply();
    }

    private final static String PREF_PLAYER_NOTE_GUIDE = "pref_player_note_guide";

    /**
     * Defaults to true until setPlayerNoteGuide(false) is stored.
     */
    public boolean isPlayerNoteGuide() {
        return preferences.getBoolean(PREF_PLAYER_NOTE_GUIDE, true);
    }

    public void setPlayerNoteGuide(boolean isGuide) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_PLAYER_NOTE_GUIDE, isGuide);
        editor.apply();
    }

    private final static String PREF_PLAYER_NOTE_REDDOT = "pref_player_note_reddot";

    /**
     * An int rather than a boolean, 0 when never saved; the stored value is returned as is.
     */
    public int getPlayerNoteReddot() {
        return preferences.getInt(PREF_PLAYER_NOTE_REDDOT, 0);
    }

    public void setPlayerNoteReddot(int value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_PLAYER_NOTE_REDDOT, value);
        editor.apply();
    }

    // 传输页是否已展示过
    private static final String PREF_TRANSFER_TAB_SHOWN = "pref_transfer_tab_shown";

    /**
     * Guarded: false when never saved or with no store.
     */
    public boolean isTransferTabShown() {
        return null != preferences && preferences.getBoolean(PREF_TRANSFER_TAB_SHOWN, false);
    }

    /**
     * Takes no argument and only ever writes true.
     */
    public void setTransferTabShown() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_TRANSFER_TAB_SHOWN, true);
        editor.apply();
    }

    // 存储权限被拒绝的时间
    private static final String PREF_PERMISSION_DENIED_TIME = "pref_permission_denied_time";

    /**
     * 0 both when unset and when the store is missing.
     */
    public long getPermissionDeniedTime() {
        return null == preferences ? 0 : preferences.getLong(PREF_PERMISSION_DENIED_TIME, 0);
    }

    public void setPermissionDeniedTime(long time) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_PERMISSION_DENIED_TIME, time);
        editor.apply();
    }

    // 侧边菜单引导进度: 0 未引导, 越大越靠后
    private static final String PREF_MENU_GUIDE_LEVEL = "pref_menu_guide_level";

    public int getMenuGuideLevel() {
        return null == preferences ? 0 : preferences.getInt(PREF_MENU_GUIDE_LEVEL, 0);
    }

    /**
     * Stores any level as given, with no check that it only moves forward.
     */
    public void setMenuGuideLevel(int level) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_MENU_GUIDE_LEVEL, level);
        editor.apply();
    }

    // 首次使用引导: 第一次读取为true, 之后为false
    private static final String PREF_FIRST_USE_GUIDE = "pref_first_use_guide";

    /**
     * A read with a side effect: with no store it always returns false and writes nothing.
     */
    public boolean isFirstUseGuide() {
        if (null == preferences) {
            return false;
        }
        boolean first = preferences.getBoolean(PREF_FIRST_USE_GUIDE, true);
        if (first) {
            // apply updates the in-memory value at once, so a second call in the same process
            // already sees false, even before the disk write finishes.
            preferences.edit().putBoolean(PREF_FIRST_USE_GUIDE, false).apply();
        }
        return first;
    }

    // 传输帮助是否已点击
    private static final String PREF_TRANSFER_HELP_CLICKED = "pref_transfer_help_clicked";

    /**
     * Guarded: false when never saved or with no store.
     */
    public boolean isTransferHelpClicked() {
        return null != preferences && preferences.getBoolean(PREF_TRANSFER_HELP_CLICKED, false);
    }

    public void setTransferHelpClicked(boolean value) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_TRANSFER_HELP_CLICKED, value);
        editor.apply();
    }

    // 本地文件是否已扫描过
    private static final String PREF_FILES_SCANNED = "pref_files_scanned";

    /**
     * Guarded: false until setFilesScanned has run.
     */
    public boolean isFilesScanned() {
        return null != preferences && preferences.getBoolean(PREF_FILES_SCANNED, false);
    }

    /**
     * One-way: takes no argument and writes true.
     */
    public void setFilesScanned() {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FILES_SCANNED, true);
        editor.apply();
    }

    // 筛选引导是否已展示
    private static final String PREF_FILTER_GUIDE_SHOWN = "pref_filter_guide_shown";

    /**
     * Guarded: false when unset or with no store.
     */
    public boolean isFilterGuideShown() {
        return null != preferences && preferences.getBoolean(PREF_FILTER_GUIDE_SHOWN, false);
    }

    public void setFilterGuideShown(boolean value) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_FILTER_GUIDE_SHOWN, value);
        editor.apply();
    }

    // 用户同意隐私政策时的版本
    private static final String PREF_ACCEPTED_VERSION = "pref_accepted_version";

    /**
     * Setter only. The version string is stored as given and skipped when the store is missing.
     */
    public void setAcceptedVersion(String version) {
        if (null == preferences) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ACCEPTED_VERSION, version);
        editor.apply();
    }
}
