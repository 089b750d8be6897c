/*
 * Loads an APK file's icon into an ImageView through a Glide request builder that is created once
 * per fragment or context and reused for each load.
 */
package com.iqiyi.amoeba.filepicker.adapter.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.iqiyi.amoeba.filepicker.GlideApp;
import com.iqiyi.amoeba.filepicker.PickerRequestBuilder;

public class ApkIconLoader {

    private PickerRequestBuilder<Drawable> requestBuilder;

    public ApkIconLoader(Fragment fragment) {
        this.requestBuilder = GlideApp.with(fragment)
                .asDrawable()
                .applyDefaultRequestOptions();
    }

    public ApkIconLoader(Context context) {
        this.requestBuilder = GlideApp.with(context)
                .asDrawable()
                .applyDefaultRequestOptions();
    }

    /**
     * The path is passed as a String model, which ApkImageModelLoader accepts when it ends in
     * .apk.
     */
    public void loadApkIcon(String apkFilePath, ImageView iconView) {
        this.requestBuilder.load(apkFilePath)
                .into(iconView);
    }
}
