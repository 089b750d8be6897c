/*
 * Turns a string into Base64 text of its Deflater-compressed UTF-8 bytes, and turns such text
 * back. compress deflates and then encodes, while decompress decodes and then inflates. Both pass
 * flag 1 to Base64Utils, so their output and input match. Either method returns null for null or
 * empty input.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class CompressionUtils {

    public static String compress(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        byte[] data;
        ByteArrayOutputStream outputStream = null;
        try {
            Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
            compressor.setInput(msg.getBytes(StandardCharsets.UTF_8));
            // Calling finish() before the loop marks the input as complete, so deflate keeps
            // emitting output until finished() is true instead of waiting for more input.
            compressor.finish();
            byte[] buffer = new byte[256];
            outputStream = new ByteArrayOutputStream(buffer.length);
            while (!compressor.finished()) {
                int count = compressor.deflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            // Releases the compressor's native state.
            compressor.end();
            data = outputStream.toByteArray();
        } finally {
            NearbyUtils.closeQuietly(outputStream);
        }

        return Base64Utils.encodeToString(data, 1);
    }

    public static String decompress(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }

        byte[] data = Base64Utils.decodeString(msg, 1);
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] buffer = new byte[256];
        ByteArrayOutputStream outputStream = null;
        String result = null;
        try {
            outputStream = new ByteArrayOutputStream(buffer.length);

            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while more input or a dictionary is needed means the data is
                // truncated or cannot be inflated as given; without this check the loop would
                // never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete compressed data");
                }
                outputStream.write(buffer, 0, count);
            }
            result = outputStream.toString("UTF-8");
        } catch (DataFormatException | UnsupportedEncodingException ex) {
            // Format and charset failures are logged, and the method returns null instead of
            // throwing.
            NearbyLog.warn("CompressionUtils", "decompress fail, " + ex.getMessage());
        } finally {
            // Runs on every path, so the Inflater's native state is released even after a failure.
            inflater.end();
            NearbyUtils.closeQuietly(outputStream);
        }
        return result;
    }

}
