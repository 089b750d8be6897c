/*
 * Holds the package names of the app's variants and tests the running app against them; each
 * is-method compares one constant with the package name that PackageNameUtils caches on first use,
 * so the first Context passed in decides the answer for every later call.
 */
package org.velreren.context.device;

import android.content.Context;

/**
 * App variant packages.
 *
 */
public class AppVariant {
    /**
     * Each constant is built by turning every '|' into '.', so "a|b|c" becomes "a.b.c".
     */
    public static final String MAIN_APP_PACKAGE = "com|qiyi|video".replace('|', '.');

    public static final String TV_PACKAGE = "tv|pps|mobile".replace('|', '.');

    public static final String PAD_PACKAGE = "com|qiyi|video|pad".replace('|', '.');

    public static final String CHILD_PACKAGE = "com|qiyi|video|child".replace('|', '.');

    public static final String PAOPAO_PACKAGE = "com|iqiyi|paopao".replace('|', '.');

    public static final String I18N_PACKAGE = "com|iqiyi|i18n".replace('|', '.');

    public static final String SPEAKER_PACKAGE = "com|qiyi|video|speaker".replace('|', '.');

    public static boolean isTv(Context context) {
        return TV_PACKAGE.equals(PackageNameUtils.getPackageName(context));
    }

    public static boolean isPad(Context context) {
        return PAD_PACKAGE.equals(PackageNameUtils.getPackageName(context));
    }

    public static boolean isI18n(Context context) {
        return I18N_PACKAGE.equals(PackageNameUtils.getPackageName(context));
    }

}
