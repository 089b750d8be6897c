/*
 * Registers a policy with PrivacyApi whose per-level time limits and license flag come from static
 * values cached on first use, and whose privacy check and context come from QyContext. init must
 * run for the policy to take effect.
 */
package com.iqiyi.amoeba.common.stats;

import android.content.Context;

import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyPolicy;

import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;
import org.velreren.context.license.LicenseManager;

public class PrivacyApiConfig {
    // -2 marks a period that has not been read from preferences yet
    private static long blockApiPeriod = -2;
    private static long majorApiPeriod = -2;
    private static long normalApiPeriod = -2;
    private static boolean privacyEnabled;

    public static void init() {
        PrivacyApi.setPolicy(new PrivacyPolicy() {
            // Level 1 maps to the block period and level 2 to the major period. Any other level,
            // including 0 or a negative one, gets the normal period.
            @Override
            public long getLimitSeconds(int level) {
                if (level == 1) {
                    return getBlockApiPeriod();
                }
                if (level == 2) {
                    return getMajorApiPeriod();
                }
                return getNormalApiPeriod();
            }

            @Override
            public boolean isLicensed() {
                return isPrivacyEnabled();
            }

            @Override
            public boolean isPrivacyAllowed(Context context) {
                return QyContext.isPrivacyAllowed(context);
            }

            @Override
            public Context getContext() {
                return QyContext.getAppContext();
            }
        });
    }

    private static long getBlockApiPeriod() {
        // Each period is read once and then kept for the life of the process. Block and major
        // default to -1 when unset and normal to 0. A stored -2 is read again on every call
        // because it equals the unread marker.
        if (blockApiPeriod == -2) {
            blockApiPeriod = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_block_api_period", -1);
        }
        return blockApiPeriod;
    }

    private static long getMajorApiPeriod() {
        if (majorApiPeriod == -2) {
            majorApiPeriod = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_major_api_period", -1);
        }
        return majorApiPeriod;
    }

    private static long getNormalApiPeriod() {
        if (normalApiPeriod == -2) {
            normalApiPeriod = SharedPreferenceUtils.getLong(QyContext.getAppContext(), "privacy_normal_api_period", 0);
        }
        return normalApiPeriod;
    }

    public static boolean isPrivacyEnabled() {
        // Only a true result is cached. While unlicensed, LicenseManager is asked again on each
        // call, and once it reports true the flag stays true.
        if (!privacyEnabled) {
            privacyEnabled = LicenseManager.isLicensed();
        }
        return privacyEnabled;
    }
}
