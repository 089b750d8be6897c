package org.velreren.android.pingback.device;

import android.text.TextUtils;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.utils.StringUtils;

public class PingbackFilter {
    /**
     * 是否满足以下任一条件:
     * 1.r_area或r_source不为空
     * 2.bstp包含3
     *
     * @param pingback
     * @return boolean.
     */
    public static boolean isInvalidPingback(Pingback pingback) {
        // True when r_area or r_source is non-empty by StringUtils.isEmpty, or when bstp lists
        // "3". If one of these parameters is not a String, the ClassCastException makes the result
        // false.
        try {
            if (StringUtils.isEmpty(pingback.getParams().get("r_area")) && StringUtils.isEmpty(pingback.getParams().get("r_source")) && !isBstpThree(pingback.getParams().get("bstp"))) {
                return false;
            }
            return true;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * 参数t是否为20
     *
     * @param pingback
     * @return boolean.
     */
    public static boolean isTypeTwenty(Pingback pingback) {
        // Matches only the String "20". A numeric 20 stored in params does not match.
        return "20".equals(pingback.getParams().get("t"));
    }

    /**
     * Matches "3" on its own or as an exact comma-separated element. "1,3" is true. "13" and "1,
     * 3" are false, because elements are not trimmed.
     */
    private static boolean isBstpThree(String bstp) {
        if ("3".equals(bstp)) {
            return true;
        }
        if (!TextUtils.isEmpty(bstp) && bstp.contains(",")) {
            String[] split = bstp.split(",");
            for (int i = 0; i < split.length; i++) {
                if ("3".equals(split[i])) {
                    return true;
                }
            }
        }
        return false;
    }

}
