/*
 * Produces the icon Drawable of an APK file for Glide: loadData reads the archive's package info,
 * then either hands the icon to the callback or reports a failure. No resource is held open, so
 * cleanup and cancel have nothing to do.
 */
package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.iqiyi.amoeba.common.log.AlogLogger;

public class ApkImageDataFetcher implements DataFetcher<Drawable> {

    private PackageManager packageManager;
    private String apkPath;

    public ApkImageDataFetcher(PackageManager packageManager, String apkPath) {
        this.packageManager = packageManager;
        this.apkPath = apkPath;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
        try {
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
            if (packageArchiveInfo != null && packageArchiveInfo.applicationInfo != null) {
                // An archive read this way has no install location, so both source paths are
                // pointed at the file itself before loadIcon resolves the icon from them.
                packageArchiveInfo.applicationInfo.sourceDir = apkPath;
                packageArchiveInfo.applicationInfo.publicSourceDir = apkPath;
                callback.onDataReady(packageArchiveInfo.applicationInfo.loadIcon(packageManager));
            } else {
                // A file that yields no package info fails with its path in the message.
                callback.onLoadFailed(new Exception("No archive info for " + apkPath));
            }
        } catch (Exception e) {
            // Failures are logged and reported to the callback.
            AlogLogger.warn("AMB_UTIL_ApkImageDataFetcher", "loadData: " + e.getMessage());
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @Override
    public DataSource getDataSource() {
        // Marked as local data because the icon is read from a file on the device.
        return DataSource.LOCAL;
    }
}
