/*
 * Builds a language-country tag from the first system locale (LocaleList on API 24 and up,
 * Locale.getDefault before) and compares it case-insensitively with three Chinese region tags. A
 * separate check compares AppInfo.getSignature() with two fixed values.
 */
package com.iqiyi.amoeba.common.util;

import com.iqiyi.amoeba.common.AppInfo;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleUtils {

    public static String getLocaleTag() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // A locale with no country gives a trailing hyphen, e.g. "zh-", which matches none of the
        // checks below.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isSimplifiedChinese() {
        return getLocaleTag().toLowerCase().equals("zh-cn");
    }

    public static boolean isTraditionalChinese() {
        return getLocaleTag().toLowerCase().equals("zh-tw");
    }

    public static boolean isHongKong() {
        return getLocaleTag().toLowerCase().equals("zh-hk");
    }

    public static boolean isNotOfficialSignature() {
        return !(StringUtil.isEqual(AppInfo.getSignature(), "2000400624f69e69f5efa048d50206cc") ||
                StringUtil.isEqual(AppInfo.getSignature(), "2068200664b5813e256c4d51e35974de"));
    }
}
