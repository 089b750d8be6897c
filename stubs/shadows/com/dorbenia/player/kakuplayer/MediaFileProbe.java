/*
 * Part of the stand-in for the native media library libkaku_media_player: reads what the shadows
 * need to know about a media file without decoding it.
 */
package com.dorbenia.player.kakuplayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class MediaFileProbe {

    /** Bytes per second assumed for files whose header gives no length (128 kbit/s). */
    private static final long DEFAULT_BYTES_PER_SECOND = 16000;

    private MediaFileProbe() {
    }

    /**
     * The length in milliseconds: from the header of a RIFF/WAVE file, otherwise computed from the
     * file size; -1 when the file cannot be read.
     */
    static int durationMs(String path) {
        if (path == null) {
            return -1;
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        if (!file.isFile()) {
            return -1;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            if (in.read(header) == 12 && "RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    && "WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                long byteRate = 0;
                while (in.getFilePointer() + 8 <= in.length()) {
                    byte[] chunk = new byte[8];
                    in.readFully(chunk);
                    String id = new String(chunk, 0, 4, "US-ASCII");
                    long size = le32(chunk, 4);
                    if ("fmt ".equals(id)) {
                        byte[] fmt = new byte[(int) size];
                        in.readFully(fmt);
                        byteRate = le32(fmt, 8);
                    } else if ("data".equals(id) && byteRate > 0) {
                        return (int) (size * 1000 / byteRate);
                    } else {
                        in.seek(in.getFilePointer() + size + (size & 1));
                    }
                }
            }
            return (int) (file.length() * 1000 / DEFAULT_BYTES_PER_SECOND);
        } catch (IOException e) {
            return -1;
        }
    }

    static boolean isAudioOnly(String path) {
        String lower = path == null ? "" : path.toLowerCase();
        return lower.endsWith(".wav") || lower.endsWith(".mp3") || lower.endsWith(".aac")
                || lower.endsWith(".flac") || lower.endsWith(".m4a") || lower.endsWith(".ogg");
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
