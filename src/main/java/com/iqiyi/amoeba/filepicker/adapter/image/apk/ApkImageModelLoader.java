/*
 * Lets Glide turn a file path string ending in .apk into an icon load backed by
 * ApkImageDataFetcher.
 */
package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class ApkImageModelLoader implements ModelLoader<String, Drawable> {

    private PackageManager packageManager;

    public ApkImageModelLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public LoadData<Drawable> buildLoadData(String path, int width, int height, Options options) {
        // The cache key is the path alone, so the requested width, height and options do not
        // change it.
        return new LoadData<>(
                new ObjectKey(path),
                new ApkImageDataFetcher(packageManager, path));
    }

    @Override
    public boolean handles(String s) {
        // Needs more than four characters and a case-insensitive .apk suffix: "a.APK" is handled,
        // a bare ".apk" is not.
        if (s != null && s.length() > 4) {
            String substring = s.substring(s.length() - 4);
            return substring.toLowerCase().equals(".apk");
        }
        return false;
    }
}
