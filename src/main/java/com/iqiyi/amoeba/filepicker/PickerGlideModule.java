/*
 * Registers a loader factory, built on the package manager, for String models decoded to Drawable
 * when Glide sets up. prepend puts it ahead of Glide's own String loaders, so it is tried first.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.iqiyi.amoeba.filepicker.adapter.image.apk.ApkImageModelLoaderFactory;

public class PickerGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, Drawable.class, new ApkImageModelLoaderFactory(context.getPackageManager()));
    }
}
