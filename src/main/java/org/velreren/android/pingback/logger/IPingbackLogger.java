package org.velreren.android.pingback.logger;

/**
 * Log sink of internal.logger.PingbackLog (the storage and DB classes' log).
 */
public interface IPingbackLogger {
    void d(String tag, Object... msg);

    void e(String tag, Throwable e);

    void e(String tag, Object... msg);

    void i(String tag, Object... msg);

    boolean isDebug();

    void setDebug(boolean isDebug);

    void v(String tag, Object... msg);

    void w(String tag, Throwable e);

    void w(String tag, Object... msg);
}
