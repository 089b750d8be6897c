/*
 * Records whether the app is licensed and reads that state back. setLicensed writes the flag into
 * two preference stores and a marker file. It then switches PrivacyApi mini mode and, only when
 * granting, notifies policy callbacks. isLicensed asks a LicenseChecker if one is set; otherwise
 * it is true when either stored flag reads true. Both readers tolerate a value stored as a string
 * instead of a boolean by retrying with getString and comparing against "true".
 */
package org.velreren.context.license;

import android.content.Context;

import com.velreren.baselib.privacy.PrivacyApi;

import java.io.File;

import org.velreren.basecore.sp.CoreExceptionReporter;
import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;

public class LicenseManager {
    /**
     * When non-null, its answer replaces both stored flags in isLicensed.
     */
    private static LicenseChecker checker;

    public interface LicenseChecker {
        boolean check();
    }

    public static boolean isLicensed() {
        // Without a checker this equals readLicenseFlag("HAVE_LICENSED") ||
        // readLegacyLicenseFlag(). For example, false in LICENSED_NAME and true in the other store
        // gives true.
        return checker != null ? checker.check() : (!readLicenseFlag("HAVE_LICENSED") && !readLegacyLicenseFlag()) ? false : true;
    }

    public static void setLicensed(Context context, boolean licensed) {
        SharedPreferenceUtils.putBoolean(context, "HAVE_LICENSED", licensed, true);
        // LICENSED_FORCE_SHOW is always the inverse of licensed. commit() writes synchronously
        // before the method continues.
        context.getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("HAVE_LICENSED", licensed)
                .putBoolean("LICENSED_FORCE_SHOW", !licensed).commit();
        try {
            // The marker file in the private backup directory exists only while licensed. Any
            // failure here is reported, and the remaining steps still run.
            File licensedFlag = new File(context.getDir("backup", 0), "licensed_flag");
            if (licensed) {
                if (!licensedFlag.exists()) {
                    licensedFlag.createNewFile();
                    // Mark license state
                }
            } else if (licensedFlag.exists()) {
                licensedFlag.delete();
            }
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
        }

        // Mini mode is on exactly when the app is not licensed.
        PrivacyApi.setMiniMode(context, !licensed);
        if (licensed) {
            PrivacyApi.notifyPolicyCallbacks();
        }
    }

    public static boolean readLicenseFlag(String key) {
        try {
            return QyContext.getAppContext().getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE).getBoolean(key, false);
        } catch (ClassCastException e) {
            // Reached when the key holds a non-boolean value. The retry treats only the exact
            // string "true" as licensed.
            CoreExceptionReporter.report(e);
            try {
                return "true".equals(QyContext.getAppContext().getSharedPreferences("LICENSED_NAME", Context.MODE_PRIVATE).getString(key, "false"));
            } catch (ClassCastException e2) {
                CoreExceptionReporter.report(e2);
                return false;
            }
        } catch (RuntimeException e3) {
            // Any other RuntimeException is reported and read as not licensed. ClassCastException
            // never reaches this clause because the earlier catch takes it first.
            CoreExceptionReporter.report(e3);
            return false;
        }
    }

    public static boolean readLegacyLicenseFlag() {
        // Unlike readLicenseFlag, only ClassCastException is caught here, and any failed read
        // leaves the result false.
        boolean z = false;
        try {
            z = SharedPreferenceUtils.getBoolean(QyContext.getAppContext(), "HAVE_LICENSED", false);
        } catch (ClassCastException e) {
            CoreExceptionReporter.report(e);
            try {
                z = "true".equals(SharedPreferenceUtils.getString(QyContext.getAppContext(), "HAVE_LICENSED", ""));
            } catch (ClassCastException e2) {
                CoreExceptionReporter.report(e2);
            }
        }
        return z;
    }
}
