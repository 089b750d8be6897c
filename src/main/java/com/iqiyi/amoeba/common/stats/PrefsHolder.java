/*
 * Keeps statistics values such as the user id, activity start time, session id and page fields in
 * one SharedPreferences object supplied from outside, behind a single shared instance. setPrefs
 * must run first: until then every getter returns "" or 0 and every setter does nothing. Writes
 * use apply, so a getter called right after a setter already sees the new value even though the
 * disk write finishes later.
 */
package com.iqiyi.amoeba.common.stats;

import android.content.SharedPreferences;

import com.iqiyi.amoeba.common.util.FileUtils3;

public class PrefsHolder {
    public static String POST_VALE = "POSTVALE";

    private static PrefsHolder instance;

    private SharedPreferences prefs = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static PrefsHolder getInstance() {
        if (instance == null) {
            instance = new PrefsHolder();
        }
        return instance;
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getUserId() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("u", "");
    }

    public void setActivityStart(long start) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("activityStart", start);
        editor.apply();
    }

    public long getActivityStart() {
        if (prefs == null) {
            return 0;
        }
        return prefs.getLong("activityStart", 0);
    }

    /**
     * Stores a fresh session id under "ce". The random part spans 100000 to 999999 because
     * Math.random() times 9 plus 1 lies in [1, 10) before it is scaled by 100000 and truncated.
     */
    public void refreshSessionId() {
        if (prefs == null) {
            return;
        }
        // md5 of user id, current seconds and a six-digit random number
        String ce = FileUtils3.md5(PrefsHolder.getInstance().getUserId() +
                Long.toString(System.currentTimeMillis() / 1000) +
                Long.toString((int) ((Math.random() * 9 + 1) * 100000)));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ce", ce);
        editor.apply();
    }

    public String getSessionId() {
        if (prefs == null) {
            return "";
        }
        // The default "0" means no session id was ever stored, which differs from the "" returned
        // when no preferences are set.
        return prefs.getString("ce", "0");
    }

    public void setS2(String s2) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("s2", s2);
        editor.apply();
    }

    public String getS2() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("s2", "");
    }

    public void setS3(String s3) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("s3", s3);
        editor.apply();
    }

    public String getS3() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("s3", "");
    }

    public void setS4(String s4) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("s4", s4);
        editor.apply();
    }

    public String getS4() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("s4", "");
    }

    public void setSubRpage(String subRpage) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sub_rpage", subRpage);
        editor.apply();
    }

    public String getSubRpage() {
        if (prefs == null) {
            return "";
        }
        return prefs.getString("sub_rpage", "");
    }

    /**
     * Resets s2, s3 and s4 to empty and writes 0 under "start", a separate key from the
     * "activityStart" used by setActivityStart. sub_rpage, the session id and the user id are left
     * as they are.
     */
    public void clearSessionFields() {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("s2", "");
        editor.putString("s3", "");
        editor.putString("s4", "");
        editor.putLong("start", 0);
        editor.apply();
    }
}
