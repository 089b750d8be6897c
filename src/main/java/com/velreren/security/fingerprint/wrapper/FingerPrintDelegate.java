/*
 * Copies the app context and each adapter from an FpConfigure into the static holders the SDK
 * reads. Only non-null adapters are written, so a later call with a partial configure keeps the
 * adapters set earlier. The context is stored even when configure is null.
 */
package com.velreren.security.fingerprint.wrapper;

import android.content.Context;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import fingerprint.AppContextHolder;
import fingerprint.sdk.internal.core.holder.schedule.AsyncPostHolder;
import fingerprint.store.prefs.PrefsStore;
import fingerprint.url.UrlConfig;

/**
 * Installs an FpConfigure: the app context and each adapter go to the holder the SDK reads.
 */
public final class FingerPrintDelegate {
    private static final FingerPrintDelegate INSTANCE = new FingerPrintDelegate();

    private FingerPrintDelegate() {
    }

    public static FingerPrintDelegate getInstance() {
        return INSTANCE;
    }

    public void setFpConfig(Context context, FpConfigure configure) {
        if (context != null) {
            // The application context is preferred so that an Activity passed in is not kept in a
            // static field; the given context is used when it has none.
            AppContextHolder.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (configure == null) {
            return;
        }
        if (configure.getAsyncPost() != null) {
            AsyncPostHolder.instance = configure.getAsyncPost();
        }
        if (configure.getSp() != null) {
            PrefsStore.instance = configure.getSp();
        }
        if (configure.getLog() != null) {
            FpDebugLog.setLogger(configure.getLog());
        }
        if (configure.getDeviceInfo() != null) {
            AppContextHolder.deviceInfo = configure.getDeviceInfo();
            // The server choice is optional: with no server value, UrlConfig.environment keeps
            // whatever it held before.
            if (configure.getDeviceInfo().getServerUrl() != null) {
                UrlConfig.environment = configure.getDeviceInfo().getServerUrl();
            }
        }
    }
}
