/*
 * Stand-in for the native frame-extractor SDK (libkaku_media_player), which no package registry
 * serves. It extracts frames with the platform's MediaMetadataRetriever, or where the platform
 * has no decoder for the file takes the picture the media library's reader gives, and writes them
 * as 24-bit BMP files.
 */
package com.dorbenia.frameextractor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.dorbenia.player.kakuplayer.KakuMediaInfoReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class KakuFrameExtractor {

    private MediaMetadataRetriever retriever;
    private String source;
    private int width;
    private int height;
    private long positionMs;

    public boolean Open(String path) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            source = path;
            return true;
        } catch (RuntimeException e) {
            retriever = null;
            return false;
        }
    }

    /** Output size of the extracted pictures; the format argument is accepted for RGB only. */
    public void SetPictureFormat(int width, int height, int format) {
        this.width = width;
        this.height = height;
    }

    public void Seek(int positionMs) {
        this.positionMs = positionMs;
    }

    public boolean SaveBmp(String path) {
        if (retriever == null) {
            return false;
        }
        Bitmap frame = retriever.getFrameAtTime(positionMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
            KakuFEPicture picture = new KakuMediaInfoReader().GetPicture(source);
            frame = picture == null ? null
                    : Bitmap.createBitmap(picture.pixels, picture.width, picture.height, Bitmap.Config.ARGB_8888);
        }
        if (frame == null) {
            return false;
        }
        if (width > 0 && height > 0) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            writeBmp(frame, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void Dispose() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // already released
            }
            retriever = null;
        }
    }

    private static void writeBmp(Bitmap bitmap, OutputStream out) throws IOException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowSize = (w * 3 + 3) & ~3;
        int imageSize = rowSize * h;
        byte[] header = new byte[54];
        putShort(header, 0, 0x4D42);
        putInt(header, 2, 54 + imageSize);
        putInt(header, 10, 54);
        putInt(header, 14, 40);
        putInt(header, 18, w);
        putInt(header, 22, h);
        putShort(header, 26, 1);
        putShort(header, 28, 24);
        putInt(header, 34, imageSize);
        out.write(header);
        byte[] row = new byte[rowSize];
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                row[x * 3] = (byte) (c & 0xFF);
                row[x * 3 + 1] = (byte) ((c >> 8) & 0xFF);
                row[x * 3 + 2] = (byte) ((c >> 16) & 0xFF);
            }
            out.write(row);
        }
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void putInt(byte[] b, int off, int v) {
        putShort(b, off, v);
        putShort(b, off + 2, v >> 16);
    }
}
