package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.a.a.c.a.d_2;
import com.a.a.i_2;
import com.iqiyi.amoeba.common.log.AlogLogger;

public class ApkImageDataFetcher implements d_2<Drawable> {

    private PackageManager packageManager;
    private String apkPath;

    public ApkImageDataFetcher(PackageManager packageManager, String apkPath) {
        this.packageManager = packageManager;
        this.apkPath = apkPath;
    }

    /**
     * The archive info does not point at the file, so sourceDir and publicSourceDir are set to
     * apkPath. loadIcon can then read the icon from the archive.
     */
    @Override
    public void a(i_2 priority, d_2.a_2<? super Drawable> callback) {
        try {
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (packageArchiveInfo != null && packageArchiveInfo.applicationInfo != null) {
                packageArchiveInfo.applicationInfo.sourceDir = apkPath;
                packageArchiveInfo.applicationInfo.publicSourceDir = apkPath;
                callback.a(packageArchiveInfo.applicationInfo.loadIcon(packageManager));
            }
        } catch (Exception e) {
            // Failures are only logged.
            AlogLogger.warn("AMB_UTIL_ApkImageDataFetcher", "loadData: " + e.getMessage());
        }
    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    @Override
    public Class<Drawable> a() {
        return Drawable.class;
    }

    @Override
    public com.a.a.c.a_2 d() {
        return com.a.a.c.a_2.LOCAL;
    }
}
