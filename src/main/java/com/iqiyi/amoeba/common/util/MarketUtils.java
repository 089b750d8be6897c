package com.iqiyi.amoeba.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app stores the rating screen can send the user to.
 */
public class MarketUtils {
    private static final List<String> MARKETS = Arrays.asList(
            "com.huawei.appmarket", "com.xiaomi.market", "com.oppo.market", "com.heytap.market",
            "com.bbk.appstore", "com.tencent.android.qqdownloader", "com.qihoo.appstore",
            "com.wandoujia.phoenix2", "com.baidu.appsearch", "com.android.vending");

    /** The known stores installed on this device, in the order above. */
    public static List<String> getInstalledMarkets(Context context) {
        List<String> installed = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String pkg : MARKETS) {
            try {
                pm.getPackageInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return installed;
    }

    /** The store of the device maker, "" when the maker has none of the known stores. */
    public static String getMarketPackage() {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (brand.contains("huawei") || brand.contains("honor")) {
            return "com.huawei.appmarket";
        } else if (brand.contains("xiaomi") || brand.contains("redmi")) {
            return "com.xiaomi.market";
        } else if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            return "com.heytap.market";
        } else if (brand.contains("vivo")) {
            return "com.bbk.appstore";
        }
        return "";
    }
}
