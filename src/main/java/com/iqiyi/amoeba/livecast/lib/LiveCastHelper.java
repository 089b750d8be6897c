/*
 * Loads a fixed list of native live-cast libraries, from the app package when
 * ConfigUtil.isAppSignatureValid() is false and otherwise from the paths that
 * ConfigUtil.findLatestLibFile returns. checkLibs reports whether those files exist, init loads
 * them, and unloadLibs passes the same names to removeHistoricLibFile.
 */
package com.iqiyi.amoeba.livecast.lib;

import com.iqiyi.amoeba.common.config.ConfigUtil;
import com.iqiyi.amoeba.common.log.AlogLogger;

public class LiveCastHelper {
    private static final String TAG = "AMB_CAST_LiveCastHelper";

    private static LiveCastHelper livecastHelper;

    /**
     * The order here is the load order in init. Loading stops at the first failure, and entries
     * earlier in the list stay loaded.
     */
    private static String LIB_NAMES[] = new String[]{
            "libc++_shared", "libmctocurl", "libqtpclient", "libsoundtouch",
            "libhcdnlivenet",
            "liblivenetpublish",
            "libqyrtmppublish"
    };

    public static LiveCastHelper getInstance() {
        if (livecastHelper == null) {
            livecastHelper = new LiveCastHelper();
        }

        return livecastHelper;
    }

    /**
     * When the signature check is false it returns true without looking at any files. Otherwise
     * the first name that resolves to a null or empty path makes it return false.
     */
    public static boolean checkLibs() {
        if (!ConfigUtil.isAppSignatureValid()) {
            AlogLogger.debug(TAG, "checkLiveCastLibs: no need to do lazy load");
            return true;
        }

        AlogLogger.debug(TAG, "checkLiveCastLibs: check lazy load lib files");

        for (String libName : LIB_NAMES) {
            String targetFile = ConfigUtil.findLatestLibFile(libName);
            if (targetFile == null || targetFile.isEmpty()) {
                AlogLogger.error(TAG, "checkLiveCastLibs: some lib file not found: libName: " + libName);
                return false;
            }
        }

        return true;
    }

    public boolean init() {
        AlogLogger.info(TAG, "init: ");

        if (!ConfigUtil.isAppSignatureValid()) {
            AlogLogger.debug(TAG, "init: load internal live cast lib");
            for (String libName : LIB_NAMES) {
                // System.loadLibrary takes the bare name, so "libsoundtouch" is passed as
                // "soundtouch".
                if (libName.startsWith("lib")) {
                    libName = libName.substring(3);
                }

                try {
                    System.loadLibrary(libName);
                    AlogLogger.debug(TAG, "init: load internal live cast lib: " + libName);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    AlogLogger.error(TAG, "init: failed: " + e.getMessage());
                    return false;
                }
            }
        } else {
            AlogLogger.debug(TAG, "init: load remote live cast lib");
            // A null path makes System.load throw, and the Exception catch turns that into false
            // just like a link error.
            try {
                for (String libName : LIB_NAMES) {
                    System.load(ConfigUtil.findLatestLibFile(libName));
                    AlogLogger.debug(TAG, "init: load remote live cast lib: " + ConfigUtil.findLatestLibFile(libName));
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
                AlogLogger.error(TAG, "init: failed: " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * The names are listed by hand here, so a name added to LIB_NAMES needs a matching line.
     */
    public static void unloadLibs() {
        ConfigUtil.removeHistoricLibFile("libc++_shared");
        ConfigUtil.removeHistoricLibFile("libqtpclient");
        ConfigUtil.removeHistoricLibFile("libmctocurl");
        ConfigUtil.removeHistoricLibFile("libsoundtouch");

        ConfigUtil.removeHistoricLibFile("libhcdnlivenet");
        ConfigUtil.removeHistoricLibFile("liblivenetpublish");
        ConfigUtil.removeHistoricLibFile("libqyrtmppublish");
    }
}
