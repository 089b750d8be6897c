/*
 * Stands in for the native security library (libprotect.so) behind com.velreren.Protect, which
 * cannot be had here. Register in robolectric.properties: instrumentedPackages=com.velreren and
 * shadows=com.velreren.ShadowProtect.
 */
package com.velreren;

import android.content.Context;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@Implements(Protect.class)
public class ShadowProtect {
    /** The native library version the SDK requires at least (29). */
    private static final int NATIVE_VERSION = 31;

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load.
    }

    @Implementation
    protected static String getDFInterface6(byte[] config) {
        return config == null ? "no config" : "config loaded: " + config.length + " bytes";
    }

    /**
     * A SHA-256 signature of the key id and the source, in hex.
     */
    @Implementation
    protected static String getQdsf(Context context, long keyId, String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((keyId + ":" + source).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The plain environment facts the native side would report: model, brand and SDK level.
     */
    @Implementation
    protected static String getClearDetect(Context context, boolean withAes) {
        return "{\"model\":\"" + Build.MODEL + "\",\"brand\":\"" + Build.BRAND + "\",\"sdk\":" + Build.VERSION.SDK_INT + "}";
    }

    @Implementation
    protected static int getFPNativeVersion() {
        return NATIVE_VERSION;
    }
}
