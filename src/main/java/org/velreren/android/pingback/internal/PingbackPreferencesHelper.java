/*
 * Reads and writes int and string-set values in one private SharedPreferences file named
 * pb_preferences. Each accessor first calls initSharedPreference, which opens the file once and
 * caches it in a static field for all later calls. A null context or any exception leaves stored
 * data unchanged and yields the given default for int reads and null for set reads; exceptions are
 * logged.
 */
package org.velreren.android.pingback.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.velreren.android.pingback.internal.logger.PingbackLog;

public class PingbackPreferencesHelper {

    private static final String TAG = "PingbackManager.PingbackPreference";
    private static final String SHARED_PREF_NAME = "pb_preferences";
    private static volatile SharedPreferences mSharedPreferences;

    private PingbackPreferencesHelper() {
    }

    public static int get(Context context, String key, int defValue) {
        if (context == null) {
            return defValue;
        }
        try {
            initSharedPreference(context);
            return mSharedPreferences.getInt(key, defValue);
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
        return defValue;
    }

    public static Set<String> get(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            initSharedPreference(context);
            return mSharedPreferences.getStringSet(key, null);
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
        return null;
    }

    private static void initSharedPreference(Context context) {
        if (mSharedPreferences == null) {
            // The application context is used so the cached instance is not tied to whichever
            // context made the first call.
            mSharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME,
                                                                                      Context.MODE_PRIVATE);
        }
    }

    public static void set(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        try {
            initSharedPreference(context);
            // apply updates memory at once and writes to disk in the background, so this returns
            // before the value is on disk.
            mSharedPreferences.edit().putInt(key, value).apply();
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }

    public static void set(Context context, String key, Set<String> value) {
        if (context == null) {
            return;
        }
        try {
            initSharedPreference(context);
            mSharedPreferences.edit().putStringSet(key, value).apply();
        } catch (Exception e) {
            PingbackLog.e(TAG, e);
        }
    }
}
