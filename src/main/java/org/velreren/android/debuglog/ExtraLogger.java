package org.velreren.android.debuglog;

/**
 * Keeps the recent debug lines in a ring buffer while debug logging is on, so they can be dumped
 * later.
 */
public class ExtraLogger {
    private static final ExtraLogger instance = new ExtraLogger();
    private final LogRingBuffer buffer = new LogRingBuffer(200);

    public static ExtraLogger getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return DebugLog.isDebug();
    }

    public void log(String tag, String subTag, Object... args) {
        if (!isEnabled() || args == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (arg != null) {
                sb.append(arg);
            }
        }
        buffer.append(tag, subTag, sb.toString());
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
