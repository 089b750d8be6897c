/*
 * Routes the five level calls to a Logger, by default a shared AndroidLogger. beginThreadLog
 * installs a ThreadLogger for the calling thread only. getLogger hands it out once and then clears
 * it, so exactly the next call on that thread uses it and later calls go back to currentLogger.
 * Other threads keep using currentLogger throughout.
 */
package org.velreren.android.debuglog;

public class LogDispatcher {
    private static final AndroidLogger defaultLogger = new AndroidLogger();
    private static final ThreadLocal<Logger> threadLogger = new ThreadLocal<Logger>();
    private static Logger currentLogger = defaultLogger;

    /**
     * Throws even if reached by reflection, so no instance can be made.
     */
    private LogDispatcher() {
        // Prevents instantiation.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Calling this twice before a log call replaces the first thread logger with the second.
     */
    public static void beginThreadLog(int logLevel) {
        ThreadLogger logger = new ThreadLogger();
        threadLogger.set(logger);
        logger.setLevel(logLevel);
    }

    // a thread logger set by beginThreadLog is used for one call only
    private static Logger getLogger() {
        Logger tLogger = threadLogger.get();
        if (tLogger != null) {
            threadLogger.remove();
            return tLogger;
        }
        return currentLogger;
    }

    /**
     * Messages are passed with no format arguments, so AndroidLogger prints them without
     * String.format.
     */
    public static void verbose(String tag, String message) {
        getLogger().verbose(tag, message);
    }

    public static void info(String tag, String message) {
        getLogger().info(tag, message);
    }

    public static void debug(String tag, String message) {
        getLogger().debug(tag, message);
    }

    public static void warn(String tag, String message) {
        getLogger().warn(tag, message);
    }

    public static void error(String tag, String message) {
        getLogger().error(tag, message);
    }
}
