/*
 * Reports an exception from a request. In debug mode it logs the URL and the response's length and
 * text, then rethrows the exception wrapped in a RuntimeException, which crashes the caller.
 * Otherwise it only prints the stack trace, and only when DebugLog is enabled.
 */
package org.velreren.b.error;

import org.velreren.network.response.HttpResponse;
import org.velreren.network.DebugLog;
import org.velreren.network.Request;

public class ExceptionReporter {
    public static boolean debugMode = false;

    public static void reportException(Request request, HttpResponse response, Exception ex) {
        if (debugMode) {
            StringBuilder builder = new StringBuilder();
            builder.append("Meeting Exception, crash only under debug mode.");
            // A null request or a null response simply leaves its section out of the message.
            if (request != null) {
                builder.append("\nurl = ");
                builder.append(request.getUrl());
            }
            if (response != null) {
                builder.append("\ncontent length = ");
                builder.append(response.contentLength);
                if (response.text != null) {
                    builder.append("\ncontent = ");
                    builder.append(response.text);
                }
            }
            DebugLog.error(builder.toString());
            throw new RuntimeException(ex);
        } else {
            if (DebugLog.enabled) {
                ex.printStackTrace();
            }
        }
    }
}
