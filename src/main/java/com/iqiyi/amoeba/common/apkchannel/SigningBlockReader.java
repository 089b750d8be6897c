package com.iqiyi.amoeba.common.apkchannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the APK Signing Block of a zip file and splits it into its ID-value pairs. Layout: the
 * block (size uint64, pairs, size uint64, magic "APK Sig Block 42") sits right before the central
 * directory, whose offset the End of Central Directory record holds. All values little-endian.
 */
final class SigningBlockReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;
    private static final long MAGIC_LO = 2334950737559900225L;
    private static final long MAGIC_HI = 3617552046287187010L;

    private SigningBlockReader() {
    }

    /**
     * The length of the zip comment, i.e. how far the EOCD record ends before the end of the file.
     */
    static long findEocdOffset(FileChannel channel) throws IOException, SigningException {
        long fileSize = channel.size();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new SigningException("File too small for a zip: " + fileSize);
        }
        long maxComment = Math.min(0xFFFF, fileSize - EOCD_MIN_SIZE);
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        for (long comment = 0; comment <= maxComment; comment++) {
            long start = fileSize - EOCD_MIN_SIZE - comment;
            buffer.clear();
            channel.read(buffer, start);
            buffer.flip();
            if (buffer.getInt(0) == EOCD_SIGNATURE) {
                ByteBuffer len = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(len, start + 20);
                if ((len.getShort(0) & 0xFFFF) == comment) {
                    return comment;
                }
            }
        }
        throw new SigningException("No End of Central Directory record found");
    }

    /** The central directory offset stored in the EOCD record. */
    static long findCentralDirOffset(FileChannel channel, long commentLength) throws IOException, SigningException {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(buffer, channel.size() - commentLength - 6);
        long offset = buffer.getInt(0) & 0xFFFFFFFFL;
        if (offset >= channel.size() - commentLength - EOCD_MIN_SIZE) {
            throw new SigningException("Central directory offset out of range: " + offset);
        }
        return offset;
    }

    /**
     * The pairs section of the signing block before the central directory, and the block's start
     * offset.
     */
    static Pair<ByteBuffer, Long> readSigningBlock(FileChannel channel, long cdOffset) throws IOException, SigningException {
        if (cdOffset < 32) {
            throw new SigningException("No room for an APK Signing Block before offset " + cdOffset);
        }
        ByteBuffer footer = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(footer, cdOffset - 24);
        if (footer.getLong(8) != MAGIC_LO || footer.getLong(16) != MAGIC_HI) {
            throw new SigningException("No APK Signing Block before the central directory");
        }
        long blockSize = footer.getLong(0);
        if (blockSize < 24 || blockSize > Integer.MAX_VALUE - 8) {
            throw new SigningException("APK Signing Block size out of range: " + blockSize);
        }
        long blockStart = cdOffset - blockSize - 8;
        if (blockStart < 0) {
            throw new SigningException("APK Signing Block offset out of range: " + blockStart);
        }
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(head, blockStart);
        if (head.getLong(0) != blockSize) {
            throw new SigningException("APK Signing Block sizes differ: " + head.getLong(0) + " / " + blockSize);
        }
        int pairsSize = (int) (blockSize - 24);
        ByteBuffer pairs = ByteBuffer.allocate(pairsSize).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(pairs, blockStart + 8);
        pairs.flip();
        return Pair.of(pairs, blockStart);
    }

    static Pair<ByteBuffer, Long> findSigningBlock(FileChannel channel) throws IOException, SigningException {
        long commentLength = findEocdOffset(channel);
        long cdOffset = findCentralDirOffset(channel, commentLength);
        return readSigningBlock(channel, cdOffset);
    }

    /** ID to value (a little-endian view of the value bytes), in block order. */
    static Map<Integer, ByteBuffer> parseSigningBlock(ByteBuffer pairs) throws SigningException {
        Map<Integer, ByteBuffer> map = new LinkedHashMap<>();
        ByteBuffer buffer = pairs.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 8) {
            long length = buffer.getLong();
            if (length < 4 || length > buffer.remaining()) {
                throw new SigningException("Bad pair length " + length);
            }
            int id = buffer.getInt();
            byte[] value = new byte[(int) length - 4];
            buffer.get(value);
            map.put(id, ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
        }
        return map;
    }
}
