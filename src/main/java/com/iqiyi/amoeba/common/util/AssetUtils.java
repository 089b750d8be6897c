package com.iqiyi.amoeba.common.util;

import android.content.Context;

import java.io.IOException;

public class AssetUtils {

    /** The asset's text, or null when the app ships no such asset. */
    public static String readAssetText(Context context, String name) {
        try {
            return StreamUtils.readStream(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }
}
