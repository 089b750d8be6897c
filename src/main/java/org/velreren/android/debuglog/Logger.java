/*
 * Defines the five level methods that every logger here offers, each taking a tag, a message and
 * varargs arguments. AndroidLogger implements it over android.util.Log.
 */
package org.velreren.android.debuglog;

public interface Logger {

    void verbose(String tag, String message, Object... args);
    void info(String tag, String message, Object... args);
    void debug(String tag, String message, Object... args);
    void warn(String tag, String message, Object... args);
    void error(String tag, String message, Object... args);
}
