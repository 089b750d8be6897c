package org.velreren.android.pingback.logger;

/**
 * Simple logging wrapper.
 */
public interface PingbackLogger {

    /**
     * Enable/disable logging at run time.
     *
     * @param enabled A new logging state.
     */
    void setEnabled(boolean enabled);

    /**
     * Log the verbose string with parameter
     */
    void logVerbose(String message, Object... args);

    /**
     * Obtain the logging state.
     * @return Current logging state (enabled/disabled).
    */
    boolean isEnabled();

    /**
     * Log the error log with {@link Throwable} supported
     */
    void logError(String message, Throwable t);

    /**
     * Log the debug string with parameters.
     */
    void logDebug(String message, Object... args);

    /**
     * Log the error string with parameter
     */
    void logError(String message, Object... args);

    /**
     * Log the information string with parameter.
     */
    void logInfo(String message, Object... args);

    /**
     * Log the warning log with {@link Throwable} supported
     */
    void logWarning(String message, Throwable t);

    /**
     * Log the warning string with parameter
     */
    void logWarn(String message, Object... args);
}
