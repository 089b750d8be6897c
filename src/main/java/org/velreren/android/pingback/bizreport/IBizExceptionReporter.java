package org.velreren.android.pingback.bizreport;

/**
 * Receives the SDK's business exceptions (set through PingbackBizExceptionUtils.setReporter).
 */
public interface IBizExceptionReporter {
    void report(String tag, String summary, Throwable throwable, boolean shouldHold, int errType);
}
