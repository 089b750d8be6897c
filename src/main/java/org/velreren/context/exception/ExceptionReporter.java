/*
 * Forwards any Throwable unchanged to CoreExceptionReporter.report, giving this package one
 * reporting call.
 */
package org.velreren.context.exception;

import org.velreren.basecore.sp.CoreExceptionReporter;

public class ExceptionReporter {
    public static void report(Throwable t) {
        CoreExceptionReporter.report(t);
    }
}
