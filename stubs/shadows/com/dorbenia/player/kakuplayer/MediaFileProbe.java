/*
 * Part of the stand-in for the native media library libkaku_media_player: reads what the shadows
 * need to know about a media file or an http(s) address without decoding it.
 */
package com.dorbenia.player.kakuplayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

final class MediaFileProbe {

    /** Bytes per second assumed for files whose header gives no length (128 kbit/s). */
    private static final long DEFAULT_BYTES_PER_SECOND = 16000;

    /** How much of the start of a file is read for its header. */
    static final int HEAD = 4096;

    private MediaFileProbe() {
    }

    /**
     * The length in milliseconds of a file or of what an http(s) address serves: from the header
     * of a RIFF/WAVE file, otherwise computed from the size; -1 when it cannot be read.
     */
    static int durationMs(String path) {
        if (path == null) {
            return -1;
        }
        if (isUrl(path)) {
            return durationOfUrl(path);
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        if (!file.isFile()) {
            return -1;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[(int) Math.min(HEAD, file.length())];
            in.readFully(head);
            return durationMs(head, file.length());
        } catch (IOException e) {
            return -1;
        }
    }

    /** The length in milliseconds of media of the given size that starts with head. */
    static int durationMs(byte[] head, long size) {
        if (head.length >= 12 && "RIFF".equals(ascii(head, 0)) && "WAVE".equals(ascii(head, 8))) {
            long byteRate = 0;
            int pos = 12;
            while (pos + 8 <= head.length) {
                String id = ascii(head, pos);
                long chunk = le32(head, pos + 4);
                pos += 8;
                if ("fmt ".equals(id) && pos + 12 <= head.length) {
                    byteRate = le32(head, pos + 8);
                } else if ("data".equals(id) && byteRate > 0) {
                    return (int) (chunk * 1000 / byteRate);
                }
                pos += chunk + (chunk & 1);
            }
        }
        return (int) (size * 1000 / DEFAULT_BYTES_PER_SECOND);
    }

    static boolean isUrl(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    static boolean isAudioOnly(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.endsWith(".wav") || lower.endsWith(".mp3") || lower.endsWith(".aac")
                || lower.endsWith(".flac") || lower.endsWith(".m4a") || lower.endsWith(".ogg");
    }

    /**
     * A picture of width x height as RGBA bytes (the order Bitmap.copyPixelsFromBuffer takes) at
     * positionMs of a local file: the stand-in decodes nothing, so the pixels are the file's bytes
     * from the position's share of the file on. Null when the file cannot be read.
     */
    static byte[] frame(String path, int positionMs, int width, int height) {
        int duration = durationMs(path);
        File file = new File(path);
        if (duration <= 0 || !file.isFile()) {
            return null;
        }
        byte[] rgb = new byte[width * height * 3];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long offset = file.length() * Math.min(positionMs, duration) / duration;
            for (int done = 0; done < rgb.length; ) {
                in.seek(offset);
                int n = in.read(rgb, done, rgb.length - done);
                done += Math.max(n, 0);
                offset = n > 0 ? offset + n : 0;
            }
        } catch (IOException e) {
            return null;
        }
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0, j = 0; i < rgb.length; i += 3, j += 4) {
            rgba[j] = rgb[i];
            rgba[j + 1] = rgb[i + 1];
            rgba[j + 2] = rgb[i + 2];
            rgba[j + 3] = (byte) 0xFF;
        }
        return rgba;
    }

    /** Asks the address for its start and length, as a file's header and size are read. */
    private static int durationOfUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("Range", "bytes=0-" + (HEAD - 1));
            if (conn.getResponseCode() >= 400) {
                return -1;
            }
            String range = conn.getHeaderField("Content-Range");
            long size = range != null && range.contains("/")
                    ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim()) : conn.getContentLengthLong();
            byte[] head = new byte[HEAD];
            int read = 0;
            try (InputStream in = conn.getInputStream()) {
                for (int n; read < HEAD && (n = in.read(head, read, HEAD - read)) > 0; ) {
                    read += n;
                }
            }
            return durationMs(java.util.Arrays.copyOf(head, read), Math.max(size, read));
        } catch (IOException | NumberFormatException e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String ascii(byte[] b, int off) {
        return off + 4 <= b.length ? new String(b, off, 4, java.nio.charset.StandardCharsets.US_ASCII) : "";
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
