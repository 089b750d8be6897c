package com.iqiyi.amoeba;

import android.content.Context;

import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyPolicy;

import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;
import org.velreren.context.license.LicenseManager;

/**
 * Registers the app's privacy policy with the privacy API.
 *
 * All period values are read lazily from SharedPreferenceUtils and cached in static fields;
 * -2 marks a value that has not been read yet.
 */
public class PrivacyApiConfig {
    private static boolean privacyGrantedCache;

    /**
     * -2 is the unread marker; a stored value of exactly -2 is read again on every call.
     */
    private static long majorLimitCache = -2;
    private static long blockLimitCache = -2;
    private static long normalLimitCache = -2;
    private static long wifiLimitCache   = -2;

    /**
     * Registers the privacy policy callback for this app.
     */
    public static void registerPrivacyCallback() {
        PrivacyApi.setPolicy(new PrivacyPolicy() {

            /**
             * Returns the configured period for the given API level
             * (1 = block, 2 = major, 4 = SSID, anything else = normal).
             */
            @Override
            public long getLimitSeconds(int priority) {
                // Priority 3 and any other value fall through to the normal period.
                if (priority == 1) {
                    return getBlockLimit();
                } else if (priority == 2) {
                    return getMajorLimit();
                } else if (priority == 4) {
                    return getWifiLimit();
                }
                return getNormalLimit();
            }

            @Override
            public boolean isLicensed() {
                return isPrivacyGranted();
            }

            @Override
            public boolean isPrivacyAllowed(Context ctx) {
                return QyContext.isPrivacyAllowed(ctx);
            }

            @Override
            public Context getContext() {
                return QyContext.getAppContext();
            }
        });
    }

    /**
     * Period for block-level APIs. Default: -1.
     */
    private static long getBlockLimit() {
        if (blockLimitCache == -2) {
            // Read once per process; later changes to the stored value are not seen until restart.
            blockLimitCache = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_block_api_period", -1);
        }
        return blockLimitCache;
    }

    /**
     * Period for major APIs. Default: -1.
     */
    private static long getMajorLimit() {
        if (majorLimitCache == -2) {
            majorLimitCache = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_major_api_period", -1);
        }
        return majorLimitCache;
    }

    /**
     * Period for normal APIs. Default: 0.
     */
    private static long getNormalLimit() {
        if (normalLimitCache == -2) {
            normalLimitCache = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_normal_api_period", 0);
        }
        return normalLimitCache;
    }

    /**
     * Period for SSID APIs. Default: 600.
     */
    private static long getWifiLimit() {
        if (wifiLimitCache == -2) {
            wifiLimitCache = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_ssid_api_period", 600);
        }
        return wifiLimitCache;
    }

    /**
     * Delegates to {@link LicenseManager}; the result is cached once it is true.
     */
    public static boolean isPrivacyGranted() {
        // A true result is kept for the process; while false, LicenseManager is asked again on
        // each call.
        if (!privacyGrantedCache) {
            privacyGrantedCache = LicenseManager.isLicensed();

        }
        return privacyGrantedCache;
    }
}
