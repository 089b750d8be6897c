package com.iqiyi.amoeba.filepicker.adapter.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.a.a.c.c.n;
import com.a.a.c.j;

public class ApkImageModelLoader implements n<String, Drawable> {

    private PackageManager packageManager;

    public ApkImageModelLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public a_2<Drawable> a(String s, int i, int i1, j j) {
        return new a_2<>(
                new com.a.a.h.c_2(s),
                new ApkImageDataFetcher(packageManager, s));
    }

    /**
     * Accepts only paths longer than 4 characters that end in ".apk" in any case. "a.APK" passes,
     * but ".apk" alone and null do not.
     */
    @Override
    public boolean a(String s) {
        if (s != null && s.length() > 4) {
            String substring = s.substring(s.length() - 4);
            return substring.toLowerCase().equals(".apk");
        }
        return false;
    }
}
