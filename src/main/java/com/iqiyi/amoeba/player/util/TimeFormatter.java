package com.iqiyi.amoeba.player.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock texts of the player's status bar and of the lock screen.
 */
public class TimeFormatter {

    /** The current time in the given format. */
    public static String format(DateFormat format) {
        return format.format(new Date());
    }

    /** The current time as hours and minutes, 24- or 12-hour as the device is set. */
    public static String formatTimeNow(Context context) {
        boolean is24 = context == null || android.text.format.DateFormat.is24HourFormat(context);
        return format(new SimpleDateFormat(is24 ? "HH:mm" : "hh:mm", Locale.getDefault()));
    }
}
