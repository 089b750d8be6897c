/*
 * Routes the fingerprint SDK's debug flag and log calls straight to the app's DebugLog. log passes
 * the module and message arguments to DebugLog.info unchanged.
 */
package com.velreren.security.fingerprint.adapter;

import com.velreren.security.fingerprint.wrapper.log.IFingerPrintDebugLog;

import org.velreren.android.debuglog.DebugLog;

public class DebugLogAdapter implements IFingerPrintDebugLog {
    @Override
    public boolean isDebug() {
        return DebugLog.isDebug();
    }

    @Override
    public void setDebug(boolean isDebug) {
        DebugLog.setIsDebug(isDebug);

    }

    @Override
    public void log(String module, Object... message) {
        DebugLog.info(module,message);
    }
}
