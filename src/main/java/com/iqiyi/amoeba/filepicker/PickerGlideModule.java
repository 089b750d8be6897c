package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.a.a.j;
import com.iqiyi.amoeba.filepicker.adapter.image.apk.ApkImageModelLoaderFactory;

public class PickerGlideModule extends com.a.a.e.a_2 {

    @Override
    public void a(Context context, com.a.a.e_2 glide, j registry) {
        // Lets String models load as Drawable through ApkImageModelLoaderFactory, which is given
        // the app's PackageManager.
        registry.b(String.class, Drawable.class, new ApkImageModelLoaderFactory(context.getPackageManager()));
    }
}
