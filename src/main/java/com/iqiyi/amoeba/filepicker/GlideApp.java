/*
 * Typed entry points that return Glide's request manager cast to PickerRequestManager; the cast
 * throws ClassCastException unless Glide created that subclass.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideApp {

    public static PickerRequestManager with(Context context) {
        return (PickerRequestManager) Glide.with(context);
    }

    public static PickerRequestManager with(Fragment fragment) {
        return (PickerRequestManager) Glide.with(fragment);
    }
}
