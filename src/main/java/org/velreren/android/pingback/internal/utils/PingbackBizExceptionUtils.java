/*
 * Forwards business error reports to a reporter registered through setReporter; with no reporter
 * set, every report call does nothing. The shorter overloads fill in defaults and delegate to the
 * five-argument form. That form substitutes a default tag for an empty one, and a fresh Exception
 * for a null throwable, forcing shouldHold to false in that case.
 */
package org.velreren.android.pingback.internal.utils;

import android.text.TextUtils;

import org.velreren.android.pingback.bizreport.IBizExceptionReporter;

public class PingbackBizExceptionUtils {

    private static IBizExceptionReporter sReporter;
    private static final String TAG_DEFAULT = "PingbackManager_Default";

    private PingbackBizExceptionUtils() {
        // Static
    }

    public static void report(String tag, String summary, int errType) {
        if (sReporter == null) {
            return;
        }
        // The new Exception records a stack trace from inside this call, and shouldHold is always
        // false.
        report(tag, summary, new Exception(), false, errType);
    }

    public static void report(String tag, String summary, Throwable throwable, boolean shouldHold) {
        if (sReporter == null) {
            return;
        }
        // errType defaults to 10 when not given.
        report(tag, summary, throwable, shouldHold, 10);
    }

    public static void report(String tag, String summary, Throwable throwable, boolean shouldHold, int errType) {
        if (sReporter == null) {
            return;
        }
        String tagValue = TextUtils.isEmpty(tag) ? TAG_DEFAULT : tag;
        Throwable finalThrowable = throwable;
        boolean finalHold = shouldHold;
        if (throwable == null) {
            finalHold = false;
            finalThrowable = new Exception();
        }

        sReporter.report(tagValue, summary, finalThrowable, finalHold, errType);
    }

    public static void setReporter(IBizExceptionReporter reporter) {
        PingbackBizExceptionUtils.sReporter = reporter;
    }
}
