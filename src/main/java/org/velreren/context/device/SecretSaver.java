/*
 * Each key maps to a file named HashUtils.hash(key) plus ".cfg" inside a ".secIds" folder, so
 * saving and loading with the same key meet at the same file. Values are AES-encrypted and
 * Base64-encoded through AesCodec before writing, and decoded after reading. Both directions give
 * up silently if the key is empty, WRITE_EXTERNAL_STORAGE is not granted, the Downloads directory
 * is unavailable, or encryption or decryption yields an empty string. Failures produce no write or
 * an empty-string result; no exception reaches the caller.
 */
package org.velreren.context.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import androidx.core.content.ContextCompat;
import org.velreren.video.crypto.AesCodec;
import org.velreren.video.crypto.HashUtils;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.storage.StorageException;
import org.velreren.basecore.storage.StorageHelper;

/**
 * Stores AES encrypted values in a hidden folder under the public Downloads directory.
 */
public class SecretSaver {
    
    /**
     * An empty key or value writes nothing, so any existing file for that key keeps its old
     * content.
     */
    public static void saveSecretToSdcard(Context context, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        // save key value to sdcard
        boolean hasWritePermission = ContextCompat.checkSelfPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {
            return;
        }
        File downloadDir = null;
        try {
            // A StorageException from either storage call ends the save without writing.
            if (!StorageHelper.isStorageUnavailable()) {
                downloadDir = StorageHelper.getPublicDirectory(context, Environment.DIRECTORY_DOWNLOADS);
            }
        } catch (StorageException e) {
            return;
        }
        if (downloadDir == null) {
            return;
        }
        File secretDir = new File(downloadDir, ".secIds");
        if (!secretDir.exists()) {
            // The result of mkdirs is ignored; the write below is attempted either way.
            secretDir.mkdirs();
        }
        DebugLog.debug("SecretSaver", "save data key: " + key + " to sdcard with AES encrypt");
        String encryptedValue = AesCodec.encryptBase64(value);
        if (TextUtils.isEmpty(encryptedValue)) {
            return;
        }
        // The file naming must stay identical to the one in loadSecretFromSdcard, or saved values
        // can no longer be found.
        String fileName = HashUtils.hash(key) + ".cfg";
        FileStore.writeFileText(context, new File(secretDir, fileName), encryptedValue);
    }

    public static String loadSecretFromSdcard(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // Loading is gated on the same write permission as saving; without it, "" is returned even
        // if the file exists.
        boolean hasWritePermission = ContextCompat.checkSelfPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {
            return "";
        }
        File downloadDir = null;
        try {
            downloadDir = StorageHelper.getPublicDirectory(context, Environment.DIRECTORY_DOWNLOADS);
        } catch (StorageException e) {
            return "";
        }
        if (downloadDir == null) {
            return "";
        }
        DebugLog.debug("SecretSaver", "get data key: " + key + " from sdcard with AES decrypt");
        File secretDir = new File(downloadDir, ".secIds");
        // A missing folder means nothing has been saved on this storage yet.
        if (!secretDir.exists()) {
            return "";
        }
        String fileName = HashUtils.hash(key) + ".cfg";
        String secValue = FileStore.readFileText(context, new File(secretDir, fileName));
        // Decryption runs only on non-empty text. An empty file, a missing file and a failed
        // decryption all end in "".
        if (!TextUtils.isEmpty(secValue)) {
            secValue = AesCodec.decryptBase64(secValue);
        }
        if (TextUtils.isEmpty(secValue)) {
            return "";
        }
        DebugLog.debug("SecretSaver", "get data key: " + key + " from sdcard with AES decrypt");
        return secValue;
    }

}
