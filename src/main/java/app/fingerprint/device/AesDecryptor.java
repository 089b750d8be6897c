package app.fingerprint.device;

import android.util.Base64;

import org.velreren.video.crypto.AesCodec;

import java.nio.charset.StandardCharsets;

/**
 * Decrypts the Android part of the DFP cloud config with the app's AES codec.
 */
public final class AesDecryptor {
    private AesDecryptor() {
    }

    /**
     * Empty when the data cannot be decrypted.
     */
    public static byte[] decrypt(byte[] data) {
        String plain = AesCodec.decryptBase64(Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        return plain == null ? new byte[0] : plain.getBytes(StandardCharsets.UTF_8);
    }
}
