/*
 * Probes the package manager for installed apps and caches which known apps are present.
 * collectInstalledPackages walks the package names in KnownAppRegistry and records the registry's
 * fingerprint name for each installed one in a static set, keeping up to ten display names
 * alongside. The per-package probe is isPackageInstalled.
 */
package app.fingerprint.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import fingerprint.CollectionJoiner;

import fingerprint.url.KnownAppRegistry;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package-related check utility functions.
 */
public class PackageChecks {

    /**
     * Shared static cache: once it holds anything, collectInstalledPackages returns it without
     * probing, while an empty result triggers a full rescan on the next call.
     */
    public static Set<String> installedPackages = new HashSet<>();
    public static List<String> installedNames = new ArrayList<>();

    public static String collectInstalledPackages(Context context) {
        if (PackageChecks.installedPackages.size() > 0) {
            return CollectionJoiner.join(",", PackageChecks.installedPackages);
        }

        long start = System.currentTimeMillis();

        try {
            Set<String> toCheckPackages = KnownAppRegistry.fingerprintNames.keySet();
            for (String pname : toCheckPackages) {
                boolean installed = PackageChecks.isPackageInstalled(context, pname);
                String name = KnownAppRegistry.fingerprintNames.get(pname);
                // Installed apps with an empty fingerprint name are left out, and the set removes
                // duplicate names.
                if (installed && !name.isEmpty()) {
                    PackageChecks.installedPackages.add(name);

                     if (installedNames.size() < 10){
                         installedNames.add(KnownAppRegistry.displayNames.get(pname));
                     }
                }
            }
        } catch (Throwable e) {
            FpDebugLog.log(e.getMessage());
        }

        long end = System.currentTimeMillis();
        // Logs the scan time in milliseconds at error level.
        Log.e("diff:",""+(end - start));

        return CollectionJoiner.join(",", PackageChecks.installedPackages);
    }

    /**
     * Check if a package (app) is installed.
     *
     * @param pname String app package name
     */
    public static boolean isPackageInstalled(Context context, String pname) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Any Throwable, including the not-found exception, counts as not installed.
            pm.getPackageInfo(pname, 0);
            installed = true;
        } catch (Throwable ignored) {}
        return installed;
    }

    /**
     * Check if a package (app) is installed, and return PackageInfo info object.
     * <p>
     * Will return null if not installed.
     */
    public static PackageInfo getPackageInfoOrNull(Context context, String pname) {
        PackageInfo pi = null;
        PackageManager pm = context.getPackageManager();
        try {
            pi = pm.getPackageInfo(pname, 0);
        } catch (Throwable ignored) {}
        return pi;
    }
}
