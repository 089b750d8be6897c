/*
 * Initializes MMKV in an mmkv folder under the app's files directory and records any failure in a
 * static flag, which MmkvPingbackStore checks before opening its store.
 */
package org.velreren.android.pingback.internal.storage;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class MmkvInitializer {
    private static boolean failed = false;

    public static void initialize(final Context context) {
        MMKV.LibLoader loader = new MMKV.LibLoader() {
            @Override
            public void loadLibrary(String s) {
                try {
                    System.loadLibrary(s);
                } catch (Throwable e) {
                    // Falls back to loading the library by full path from the app's native library
                    // directory; the name "mmkv" becomes nativeLibraryDir + "/libmmkv.so".
                    loadNativeLibrary(context, s);
                }
            }
        };
        try {
            String rootDir = context.getFilesDir().getAbsolutePath() + "/mmkv";
            MMKV.initialize(rootDir, loader);
        } catch (Throwable e) {
            failed = true;
        }
    }

    private static void loadNativeLibrary(Context context, String libName) {
        try {
            String libPath = context.getApplicationInfo().nativeLibraryDir + "/lib" + libName + ".so";
            System.load(libPath);
        } catch (UnsatisfiedLinkError e) {
            failed = true;
        }
    }

    public static boolean hasFailed() {
        return failed;
    }
}
