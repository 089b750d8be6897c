/*
 * Static entry point for pingback logging that forwards each call to a replaceable
 * IPingbackLogger. The default logger is an AndroidLogger, and the debug flag lives in whichever
 * logger is current.
 */
package org.velreren.android.pingback.internal.logger;

import org.velreren.android.pingback.logger.IPingbackLogger;

public class PingbackLog {
    private static IPingbackLogger sLogger = new AndroidLogger();

    // 是否启用详细Log。该变量值定义好之后就不要修改了。
    public static final boolean ENABLE_DETAIL_LOG = true;
    
    private PingbackLog() {

    }

    
    public static void d(String tag, Object... msg) {
        if (sLogger != null) {
            sLogger.d(tag, msg);
        }
    }
    
    public static void e(String tag, Throwable e) {
        if (sLogger != null) {
            sLogger.e(tag, e);
        }
    }
    
    public static void e(String tag, Object... msg) {
        if (sLogger != null) {
            sLogger.e(tag, msg);
        }
    }
    
    public static void i(String tag, Object... msg) {
        if (sLogger != null) {
            sLogger.i(tag, msg);
        }
    }
    
    public static boolean isDebug() {
        // With no logger this reports false rather than failing.
        return sLogger != null && sLogger.isDebug();
    }
    
    /**
     * The flag belongs to the current logger, so a logger installed later through setLogger does
     * not inherit this setting.
     */
    public static void setDebugMode(boolean isDebug) {
        if (sLogger != null) {
            sLogger.setDebug(isDebug);
        }
    }

    /**
     * A null argument is ignored and the current logger is kept, so setLogger alone can never
     * clear sLogger.
     */
    public static void setLogger(IPingbackLogger logger) {
        if (logger != null) {
            sLogger = logger;
        }
    }
    
    public static void v(String tag, Object... msg) {
        if (sLogger != null) {
            sLogger.v(tag, msg);
        }
    }

    public static void w(String tag, Throwable e) {
        if (sLogger != null) {
            sLogger.w(tag, e);
        }
    }

    public static void w(String tag, Object... msg) {
        if (sLogger != null) {
            sLogger.w(tag, msg);
        }
    }
}
