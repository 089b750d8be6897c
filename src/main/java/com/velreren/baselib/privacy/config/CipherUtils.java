package com.velreren.baselib.privacy.config;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.velreren.basecore.sp.CoreExceptionReporter;

/**
 * AES/CBC encryption of values the app sends out (the location). The 16-character key is joined
 * from the parts in PrivacyConstants; the IV is the same parts in reverse order.
 */
public final class CipherUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private CipherUtils() {
    }

    public static String getKey() {
        return PrivacyConstants.keyA + PrivacyConstants.keyB + PrivacyConstants.keyC + PrivacyConstants.keyD
                + PrivacyConstants.keyE + PrivacyConstants.keyF + PrivacyConstants.keyG + PrivacyConstants.keyH;
    }

    public static String getIv() {
        return PrivacyConstants.keyH + PrivacyConstants.keyG + PrivacyConstants.keyF + PrivacyConstants.keyE
                + PrivacyConstants.keyD + PrivacyConstants.keyC + PrivacyConstants.keyB + PrivacyConstants.keyA;
    }

    /**
     * @return Base64 of the cipher text, or "" when encryption fails
     */
    public static String encrypt(String text, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"),
                    new IvParameterSpec(iv.getBytes(UTF8)));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            CoreExceptionReporter.report(e);
            return "";
        }
    }
}
