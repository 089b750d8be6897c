package com.iqiyi.amoeba.player.font;

import com.iqiyi.amoeba.common.config.ConfigUtil;

import java.io.File;

/**
 * Finds the subtitle font: a downloaded font in the config cache first, then the system fonts.
 */
public class FontManager {

    private static final String DEFAULT_FONT = "DroidSansFallback.ttf";
    private static final String SYSTEM_FONTS = "/system/fonts/";

    public static String getDefaultFontName() {
        return DEFAULT_FONT;
    }

    /** The path of the named font file, or "" when it is nowhere. */
    public static String resolveFontPath(String fontName) {
        if (fontName == null || fontName.isEmpty()) {
            return "";
        }
        File cached = new File(ConfigUtil.getCacheDir(), fontName);
        if (cached.isFile()) {
            return cached.getAbsolutePath();
        }
        File system = new File(SYSTEM_FONTS, fontName);
        if (system.isFile()) {
            return system.getAbsolutePath();
        }
        return "";
    }
}
