package com.iqiyi.amoeba.common.util;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import com.iqiyi.amoeba.common.prefs.AppPreferences;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The app's folders on external storage and the names and ids made for devices and files.
 */
public class StoragePaths {
    private static final String ROOT_NAME = "amoeba";
    private static Context appContext;

    /** Share targets offered first in the share sheets. */
    private static final List<String> SHARE_PACKAGES = Arrays.asList(
            "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim", "com.sina.weibo",
            "com.alibaba.android.rimet", "com.qzone", "com.android.bluetooth");

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The external storage root, without a trailing separator. */
    public static String getStorageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The app folder on external storage, with a trailing separator. */
    public static String getRootDir() {
        return getStorageDir() + File.separator + ROOT_NAME + File.separator;
    }

    /** Where received files are saved. */
    public static String getReceivePath() {
        return getRootDir() + "receive";
    }

    /** Transfer cache (partial files and thumbnails). */
    public static String getTransferDir() {
        return getRootDir() + ".transfer" + File.separator;
    }

    public static String getTempDirPath() {
        String path = getRootDir() + ".temp";
        new File(path).mkdirs();
        return path;
    }

    /** The app's private files folder, with a trailing separator. */
    public static String getFilesDir() {
        if (appContext != null) {
            return appContext.getFilesDir().getAbsolutePath() + File.separator;
        }
        return getRootDir();
    }

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String randomName() {
        return Long.toHexString(System.currentTimeMillis()) + generateId().substring(0, 6);
    }

    /** Eight characters from letters and digits, for a hotspot. */
    public static String generatePassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Brand and model of the device, "default" when the build gives none. */
    public static String getBrandModel(Context context) {
        String model = Build.MODEL;
        if (model == null || model.trim().isEmpty()) {
            return "default";
        }
        String brand = Build.BRAND;
        if (brand != null && !brand.isEmpty() && !model.toLowerCase().startsWith(brand.toLowerCase())) {
            return brand + "-" + model;
        }
        return model;
    }

    public static String getNicknameHint(Context context) {
        return getBrandModel(context);
    }

    /** The name the user gave this device (falls back on the model). */
    public static String getDeviceName(Context context) {
        return AppPreferences.getInstance().getDeviceName(context);
    }

    /** The share targets among the list, in the list's order. */
    public static List<ResolveInfo> filterShareTargets(List<ResolveInfo> list) {
        List<ResolveInfo> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (ResolveInfo info : list) {
            if (info.activityInfo != null && SHARE_PACKAGES.contains(info.activityInfo.packageName)) {
                result.add(info);
            }
        }
        return result;
    }
}
