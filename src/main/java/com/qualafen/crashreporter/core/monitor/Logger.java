/*
 * Routes tagged messages to a single LogSink, which starts as one that writes verbose entries to
 * the Android log.
 */
package com.qualafen.crashreporter.core.monitor;

import android.util.Log;

public class Logger {

    public interface LogSink {
        void write(String tag, String message);
    }

    private static LogSink defaultSink = new LogSink() {
        @Override
        public void write(String tag, String message) {
            Log.v(tag, message);
        }
    };

    private static LogSink activeSink;

    static {
        activeSink = defaultSink;
    }

    public static void log(String initialTag, String initialMessage) {
        // Passing null arguments skips formatting, so a message holding '%' characters, such as a
        // JSON report, is written as is.
        log(initialTag, initialMessage, (Object[]) null);
    }

    /**
     * 记录消息.如果传递了参数,则先用{@link String#format}格式化.
     *
     * @param initialTag     标签
     * @param initialMessage 消息
     * @param paramArgs      参数
     * @see String#format(String, Object...)
     */
    public static void log(String initialTag, String initialMessage, Object... paramArgs) {
        if (null != activeSink) {
            String finalMessage = initialMessage;
            if (null != paramArgs) {
                finalMessage = String.format(finalMessage, paramArgs);
            }

            // An empty string replaces a null message, so the sink never receives null.
            if (null == finalMessage) {
                finalMessage = "";
            }

            activeSink.write(initialTag, finalMessage);
        }
    }

}
