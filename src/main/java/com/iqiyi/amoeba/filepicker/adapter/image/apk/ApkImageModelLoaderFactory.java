/*
 * Supplies Glide with ApkImageModelLoader instances that share the PackageManager passed in here;
 * teardown has nothing to release.
 */
package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ApkImageModelLoaderFactory implements ModelLoaderFactory<String, Drawable> {

    private PackageManager packageManager;

    public ApkImageModelLoaderFactory(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public ModelLoader<String, Drawable> build(MultiModelLoaderFactory multiFactory) {
        // Builds a new loader on each call; the loader holds no state other than the
        // PackageManager.
        return new ApkImageModelLoader(packageManager);
    }

    @Override
    public void teardown() {
    }
}
