/*
 * Formats and parses the RFC 1123 form in GMT with English day and month names.
 */
package org.velreren.net.toolbox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates (RFC 1123).
 */
public final class DateUtils {
    private static final String PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        // A new formatter is made per call, since SimpleDateFormat keeps parse state and cannot be
        // shared between threads. Locale.US keeps the names English on any device.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    /**
     * @return the time in ms, or 0 for a missing or unreadable date
     */
    public static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Callers cannot tell the 0 returned for a bad date from the epoch itself.
            return format().parse(value).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
