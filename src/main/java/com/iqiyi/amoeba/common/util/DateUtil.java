/*
 * Formats times in milliseconds as date strings and computes fixed look-back times from now, all
 * in the device's default time zone.
 */
package com.iqiyi.amoeba.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatDate(long millis) {
        // A new formatter on each call means no SimpleDateFormat is shared between threads; that
        // class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDateTimeForFileName(long millis) {
        // Locale.US keeps the digits ASCII whatever the device language, so the result stays valid
        // in a file name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    public static long getOneWeekAgoMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return calendar.getTimeInMillis();
    }

    public static long getThreeMonthsAgoMillis() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day to the target month; e.g. May 31 gives the last day of February.
        calendar.add(Calendar.MONTH, -3);
        return calendar.getTimeInMillis();
    }
}
