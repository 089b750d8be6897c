/*
 * Fallback PingbackContext whose identity getters return an empty string, or throw
 * IllegalArgumentException when PingbackLog.isDebug() is true. Outside debug, the first call
 * through returnEmptyString or getContext reports once through PingbackBizExceptionUtils and sets
 * mIsReported, so later calls stay silent. getContext never throws and returns whatever
 * PingbackContextHolder holds. getGpsString and getLang return an empty string without reporting.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;

public final class PingbackContextEmptyImpl implements PingbackContext {

    private static final PingbackContext INSTANCE = new PingbackContextEmptyImpl();

    /**
     * Shared by returnEmptyString and getContext, so whichever of them runs first makes the single
     * report.
     */
    private boolean mIsReported = false;

    private PingbackContextEmptyImpl() {
    }

    public static PingbackContext getInstance() {
        return INSTANCE;
    }

    private String returnEmptyString() {
        if (PingbackLog.isDebug()) throw new IllegalArgumentException("PingbackContext is NOT SET!");
        if (!mIsReported) {
            PingbackBizExceptionUtils.report("PM_PingbackContext_Uninitialized", "Default PingbackContext is used.", 100);
            mIsReported = true;
        }
        return "";
    }

    @Override
    public Context getContext() {
        // Unlike the string getters, this does not throw in debug mode, so callers still receive
        // the held Context.
        if (!PingbackLog.isDebug() && !mIsReported) {
            PingbackBizExceptionUtils.report("PM_PingbackContext_Uninitialized", "Default PingbackContext is used.", 100);
            mIsReported = true;
        }
        return PingbackContextHolder.getContext();
    }

    @Override
    public String getQiyiId() {
        return returnEmptyString();
    }

    @Override
    public String getDfp() {
        return returnEmptyString();
    }

    @Override
    public String getImei() {
        return returnEmptyString();
    }

    @Override
    public String getAndroidId() {
        return returnEmptyString();
    }

    @Override
    public String getUid() {
        return returnEmptyString();
    }

    @Override
    public String getSid() {
        return returnEmptyString();
    }

    @Override
    public String getP1() {
        return returnEmptyString();
    }

    @Override
    public String getClientVersion() {
        return returnEmptyString();
    }

    @Override
    public String getMode() {
        return returnEmptyString();
    }

    @Override
    public String getGpsString() {
        // Returns an empty string directly, so this getter neither throws in debug mode nor
        // triggers the report.
        return "";
    }

    @Override
    public String getMacAddress() {
        return returnEmptyString();
    }

    @Override
    public String getParamKeyPhone() {
        return returnEmptyString();
    }

    @Override
    public String getQyIdV2() {
        return returnEmptyString();
    }

    @Override
    public String getLang() {
        return "";
    }

    @Override
    public String getPlatformId() {
        return returnEmptyString();
    }

    @Override
    public String getHu() {
        return returnEmptyString();
    }
}
