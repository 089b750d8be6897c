/*
 * Acts as a static logging facade that forwards to a replaceable PingbackLogger, a DefaultLogger
 * unless setLogSink swaps it. Level methods log only while the sink reports itself enabled;
 * logError and logErrorTag always log.
 */
package org.velreren.android.pingback.internal.log;

import org.velreren.android.pingback.logger.PingbackLogger;

/**
 * Logger for PingbackManager
 */
public class PingbackLog {
    private static PingbackLogger logSink = new DefaultLogger();
    private static boolean enabled = false;
    private static boolean ready = false;

    /**
     * A null logger is ignored. The new sink keeps its own enabled state, so isEnabled can change
     * after a swap until setEnabled is called again.
     */
    public static void setLogSink(PingbackLogger logger) {
        if (logger != null) {
            logSink = logger;
        }
    }

    public static boolean isEnabled() {
        return logSink != null && logSink.isEnabled();
    }

    public static boolean isLocalEnabled() {
        return enabled;
    }

    /**
     * Sets both the sink's flag, which gates output, and the local flag read by isLocalEnabled.
     */
    public static void setEnabled(boolean enable) {
        if (logSink != null) {
            logSink.setEnabled(enable);
        }
        enabled = enable;
    }

    public static void verbose(String tag, Object... args) {
        if (isEnabled()) {
            logSink.logVerbose(tag, args);
        }
    }

    public static void debug(String tag, Object... args) {
        if (isEnabled()) {
            logSink.logDebug(tag, args);
        }
    }

    public static void info(String tag, Object... args) {
        if (isEnabled()) {
            logSink.logInfo(tag, args);
        }
    }

    public static void warn(String tag, Object... args) {
        if (isEnabled()) {
            logSink.logWarn(tag, args);
        }
    }

    public static void warn(String tag, Throwable e) {
        if (isEnabled()) {
            logSink.logWarning(tag, e);
        }
    }

    public static void error(String tag, Object... args) {
        if (isEnabled()) {
            logSink.logError(tag, args);
        }
    }

    public static void error(String tag, Throwable e) {
        if (isEnabled()) {
            logSink.logError(tag, e);
        }
    }

    /**
     * Prefixes the tag, so tag "X" logs under "EE.X".
     */
    public static void logError(String tag, Throwable throwable) {
        logSink.logError("EE." + tag, throwable);
    }

    /**
     * Logs the given string as the message under the fixed tag "PSTC".
     */
    public static void logErrorTag(String tag) {
        logSink.logError("PSTC", tag);
    }
}
