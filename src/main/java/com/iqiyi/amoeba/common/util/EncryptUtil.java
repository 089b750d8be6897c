package com.iqiyi.amoeba.common.util;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Base64 forms of names and texts kept by the encryption list, the password backup file and the
 * saved web sites.
 */
public class EncryptUtil {
    private static final String ENCRYPT_SUFFIX = ".amoeba_encrypt";
    private static final String PASSWORD_FILE = ".encrypt_pwd";
    private static final String WEB_SITES_FILE = "web_sites";

    public static String encodeBase64(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The decoded text; the text itself when it is not Base64. */
    public static String decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** A file name in a form valid on the file system (URL-safe Base64, no padding). */
    public static String encodeFileName(String name) {
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /** The original name of an encoded one; the name itself when it was not encoded. */
    public static String decodeFileName(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return encoded;
        }
    }

    /** The shown name of an encrypted file "/dir/.&lt;encoded&gt;.amoeba_encrypt". */
    public static String getDisplayName(String path) {
        String name = new File(path).getName();
        if (name.endsWith(ENCRYPT_SUFFIX) && name.startsWith(".")) {
            return decodeFileName(name.substring(1, name.length() - ENCRYPT_SUFFIX.length()));
        }
        return name;
    }

    /** Keeps the (encoded) password outside the app data, so that it outlives a reinstall. */
    public static void writeEncryptFile(String password) {
        writeFile(StoragePaths.getRootDir() + PASSWORD_FILE, password);
    }

    public static String readEncryptFile() {
        String text = readFile(StoragePaths.getRootDir() + PASSWORD_FILE);
        return text == null ? "" : text.trim();
    }

    public static void writeWebSites(Context context, String json) {
        writeFile(new File(context.getFilesDir(), WEB_SITES_FILE).getAbsolutePath(), encodeBase64(json));
    }

    /** The saved web sites JSON, "" when none was saved. */
    public static String readWebSites(Context context) {
        String text = readFile(new File(context.getFilesDir(), WEB_SITES_FILE).getAbsolutePath());
        return text == null ? "" : decodeBase64(text);
    }

    /** The file's text, or null when it cannot be read. */
    public static String readFile(String path) {
        return StreamUtils.readFileToString(path);
    }

    public static boolean writeFile(String path, String content) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
