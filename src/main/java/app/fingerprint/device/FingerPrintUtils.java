package app.fingerprint.device;

import android.content.Context;
import android.text.TextUtils;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * String, expiry and file helpers of the fingerprint SDK.
 */
public final class FingerPrintUtils {
    private FingerPrintUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return TextUtils.isEmpty(s) || "null".equals(s);
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /**
     * True when the fingerprint ends within marginMillis: at its expiry time (seconds or
     * milliseconds since the epoch) or ttl seconds after it was saved. A fingerprint with neither
     * time counts as expired.
     */
    public static boolean isExpired(String ttl, String expireAt, long lastUpdateTime, long marginMillis) {
        long now = System.currentTimeMillis() + marginMillis;
        long expire = parse(expireAt);
        long ttlSeconds = parse(ttl);
        if (expire <= 0 && ttlSeconds <= 0) {
            return true;
        }
        if (expire > 0) {
            long expireMillis = expire < 100000000000L ? expire * 1000L : expire;
            if (now >= expireMillis) {
                return true;
            }
        }
        return ttlSeconds > 0 && lastUpdateTime > 0 && now >= lastUpdateTime + ttlSeconds * 1000L;
    }

    private static long parse(String value) {
        if (isNullOrEmpty(value)) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean writeToFile(Context context, String dir, String name, String content, boolean append) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name), append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            FpDebugLog.log("fpa", e.getMessage());
            return false;
        }
    }

    public static boolean writeFile(Context context, String dir, String name, String content, boolean append) {
        return writeToFile(context, dir, name, content, append);
    }

    /**
     * Appends one line (time, code, fingerprint, message) to files/finger/error_log.
     */
    public static void recordError(Context context, String dfp, int code, String message) {
        if (context == null) {
            return;
        }
        String line = System.currentTimeMillis() + "\t" + code + "\t" + dfp + "\t" + message + "\n";
        writeToFile(context, context.getFilesDir() + File.separator + "finger", "error_log", line, true);
    }

    /**
     * Marks a check whose failure is deliberately ignored.
     */
    public static void noOp() {
    }
}
