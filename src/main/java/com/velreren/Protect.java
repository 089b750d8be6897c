package com.velreren;

import android.content.Context;

/**
 * The native security library: environment detection, the request signature and the
 * native side of the DFP cloud config.
 */
public class Protect {
    static {
        System.loadLibrary("protect");
    }

    private Protect() {
    }

    /**
     * Hands the decrypted cloud config to the native side; returns its status text.
     */
    public static native String getDFInterface6(byte[] config);

    /**
     * Signs the request source with the key of the given key id.
     */
    public static native String getQdsf(Context context, long keyId, String source);

    /**
     * The environment detection result, AES-encrypted when withAes is true.
     */
    public static native String getClearDetect(Context context, boolean withAes);

    public static native int getFPNativeVersion();
}
