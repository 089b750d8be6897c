/*
 * Serves as the fallback context source when no real one is supplied. The client, user, device,
 * platform and channel getters log an error on every call and return empty strings. The first such
 * call files one business-exception report, and so does a getContext call while logging is off.
 * The warned flag shared by both paths is set after that report, so later calls on either path
 * skip it.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

import org.velreren.android.pingback.internal.utils.PingbackBizExceptionUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;

public final class DefaultContext extends LegacyContext {

    /**
     * Shared by reportUninitialized and getContext, and once it is true neither of them files the
     * report again.
     */
    private boolean warned = false;

    private static final LegacyContextSource INSTANCE = new DefaultContext();

    private DefaultContext() {
    }

    public static LegacyContextSource getInstance() {
        return INSTANCE;
    }

    /**
     * Logs on every call, but only the first call reaches PingbackBizExceptionUtils. Returns "" so callers get
     * an empty value.
     */
    private String reportUninitialized() {
        PingbackLog.logError("PingbackManager",
                new IllegalArgumentException("PingbackContext is NOT SET!"));
        if (!warned) {
            PingbackBizExceptionUtils.report("PM_PingbackContext_Uninitialized",
                    "Default PingbackContext is used.",
                    100);
            warned = true;
        }
        return "";
    }

    @Override
    public String getClientId() {
        return reportUninitialized();
    }

    @Override
    public Context getContext() {
        // The report is filed only while logging is disabled, and this path never logs an error
        // itself. It still returns the held application context.
        if (!PingbackLog.isEnabled() && !warned) {
            PingbackBizExceptionUtils.report("PM_PingbackContext_Uninitialized",
                    "Default PingbackContext is used.",
                    100);
            warned = true;
        }
        return ContextHolder.getContext();
    }

    @Override
    public String getUserId() {
        return reportUninitialized();
    }

    @Override
    public String getDeviceId() {
        return reportUninitialized();
    }

    @Override
    public String getPlatformId() {
        return reportUninitialized();
    }

    @Override
    public String getChannel() {
        return reportUninitialized();
    }
}
