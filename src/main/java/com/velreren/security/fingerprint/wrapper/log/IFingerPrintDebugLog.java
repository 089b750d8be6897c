package com.velreren.security.fingerprint.wrapper.log;

/**
 * The app's log the fingerprint SDK writes to.
 */
public interface IFingerPrintDebugLog {
    boolean isDebug();

    void setDebug(boolean isDebug);

    void log(String module, Object... message);
}
