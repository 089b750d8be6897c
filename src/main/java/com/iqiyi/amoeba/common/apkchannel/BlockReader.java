/*
 * Pulls one payload out of a file by integer id. readBlockMap opens the file read-only, locates a
 * block via SigningBlockReader and parses it into an id-to-buffer map. readBytes then copies one
 * entry's bytes, and readString decodes them as UTF-8. A missing map, an absent id or a failed
 * read or parse ends in null, not an exception.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class BlockReader {

    public static String readString(File sourceFile, int blockId) {
        byte[] bytes = readBytes(sourceFile, blockId);
        if (bytes == null) {
            return null;
        }
        String payload = null;
        try {
            payload = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public static byte[] readBytes(File sourceFile, int blockId) {
        Map<Integer, ByteBuffer> map = readBlockMap(sourceFile);
        if (map == null) {
            return null;
        }
        ByteBuffer buffer = map.get(blockId);
        if (buffer == null) {
            return null;
        }
        return toBytes(buffer);
    }

    /**
     * Copies only the bytes from position to limit, shifted by arrayOffset, so a buffer that is a
     * slice of a larger backing array yields just its own region; buffer.array() needs a buffer
     * backed by an accessible array.
     */
    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = buffer.array();
        int arrayOffset = buffer.arrayOffset();
        return Arrays.copyOfRange(bytes, arrayOffset + buffer.position(), arrayOffset + buffer.limit());
    }

    private static Map<Integer, ByteBuffer> readBlockMap(File sourceFile) {
        Map<Integer, ByteBuffer> blockMap = null;
        RandomAccessFile file = null;
        FileChannel channel = null;
        // Any SigningException or IOException is swallowed and leaves blockMap null, which
        // readBytes and readString hand on as null.
        try {
            file = new RandomAccessFile(sourceFile, "r");
            channel = file.getChannel();
            ByteBuffer footerBlock = SigningBlockReader.findSigningBlock(channel).getFirst();
            blockMap = SigningBlockReader.parseSigningBlock(footerBlock);
        } catch (SigningException ignored) {
        } catch (IOException ignored) {
        } finally {
            // Closing runs in finally on every path, channel before file, and close errors are
            // ignored so they cannot replace the result.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
        return blockMap;
    }
}
