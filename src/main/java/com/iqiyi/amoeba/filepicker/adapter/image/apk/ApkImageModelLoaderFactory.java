package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.a.a.c.c.n;
import com.a.a.c.c.o;
import com.a.a.c.c.r;

public class ApkImageModelLoaderFactory implements o<String, Drawable> {

    private PackageManager packageManager;

    public ApkImageModelLoaderFactory(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public n<String, Drawable> a(r multiFactory) {
        return new ApkImageModelLoader(packageManager);
    }
}
