/*
 * Converts a colon-separated time string into whole seconds, dropping any fractional part after a
 * dot.
 */
package com.iqiyi.amoeba.cast.util;

import org.cybergarage.util.Debug;

public class TimeUtils {

    public static int parseTimeToSeconds(String normalPlayTime) {
        int secondsPerHour = 0;
        int secondsPerMinute = 0;
        int seconds = 0;

        try {
            // Format the Ex: 1:00:00, 1:00
            String[] normalPlayTimeArray = normalPlayTime.split(":");

            // Two parts are read as hours and minutes, not minutes and seconds: "1:30" gives 3600
            // + 1800 = 5400, and "1:30.9" also gives 5400.
            if (normalPlayTimeArray.length == 2) {
                secondsPerHour = Integer.valueOf(normalPlayTimeArray[0]) * 60 * 60;
                if (normalPlayTimeArray[1].contains(".")) {
                    secondsPerMinute = Integer.valueOf(normalPlayTimeArray[1].split("\\.")[0]) * 60;
                } else {
                    secondsPerMinute = Integer.valueOf(normalPlayTimeArray[1]) * 60;
                }
            } else if (normalPlayTimeArray.length == 3) {
                // Three parts are hours, minutes and seconds: "1:02:03.7" gives 3600 + 120 + 3 =
                // 3723.
                secondsPerHour = Integer.valueOf(normalPlayTimeArray[0]) * 60 * 60;
                secondsPerMinute = Integer.valueOf(normalPlayTimeArray[1]) * 60;

                if (normalPlayTimeArray[2].contains(".")) {
                    seconds = Integer.valueOf(normalPlayTimeArray[2].split("\\.")[0]);
                } else {
                    seconds = Integer.valueOf(normalPlayTimeArray[2]);
                }
            } else {
                // Any other part count, such as "90", only logs, so the method returns 0.
                Debug.d("AMB_UTIL_Utils", "Fail to convert the time, {}" + normalPlayTime);
            }
        } catch (Exception e) {
            Debug.d("AMB_UTIL_Utils", "Fail to convert the time, {}" + normalPlayTime);
            // A non-numeric part raises NumberFormatException and a null input
            // NullPointerException; both are logged and then passed on to the caller.
            throw e;
        }
        return secondsPerHour + secondsPerMinute + seconds;
    }
}
