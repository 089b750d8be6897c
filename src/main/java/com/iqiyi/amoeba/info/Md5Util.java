/*
 * Streams a regular file's bytes through an MD5 MessageDigest in 8 KB chunks and renders the
 * 16-byte digest as 32 hex characters. Null, missing or directory paths, read errors and a missing
 * MD5 provider all yield null.
 */
package com.iqiyi.amoeba.info;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's content as 32 lower-case hex digits, or null when the file cannot be read.
 */
class Md5Util {
    static String computeMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            // read reports how many bytes it filled, so only buf[0..len) is hashed and a short
            // final read adds no stale bytes.
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from sign-extending, so 0x9c prints as
                // "9c", and %02x pads 0x05 to "05".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
