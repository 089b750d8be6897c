/*
 * Collects ChannelBlocks in insertion order and writes them to a DataOutput as one little-endian
 * frame: an 8-byte total, then for each block an 8-byte length, a 4-byte id and the payload, then
 * the total again and two fixed 8-byte constants. writeTo returns the total it put in both size
 * fields.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

class ChannelFileWriter {

    private final List<ChannelBlock> blocks = new ArrayList<>();

    /**
     * Returns the live list, so edits made through it change what writeTo emits.
     */
    public final List<ChannelBlock> getBlocks() {
        return blocks;
    }

    public void addBlock(ChannelBlock channel) {
        blocks.add(channel);
    }

    public long writeTo(DataOutput out) throws IOException {
        // total starts at 24 for the trailing total and the two constants and leaves out the
        // leading 8-byte field; e.g. one 10-byte block gives 24 + 10 + 12 = 46, while writeTo
        // emits 54 bytes.
        long total = 24;
        final int blockSize = blocks.size();
        for (int i = 0; i < blockSize; i++) {
            total += blocks.get(i).getBytes().length + (8 + 4);
        }

        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(total);
        ((Buffer) buffer).flip();
        out.write(buffer.array());

        for (int i = 0; i < blocks.size(); i++) {
            ChannelBlock block = blocks.get(i);
            byte[] bytes = block.getBytes();

            buffer = ByteBuffer.allocate(8);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The length field counts the 4-byte id plus the payload, but not its own 8 bytes.
            buffer.putLong(bytes.length + 4);
            ((Buffer) buffer).flip();
            out.write(buffer.array());

            buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(block.getId());
            ((Buffer) buffer).flip();
            out.write(buffer.array());

            out.write(bytes);
        }

        buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(total);
        ((Buffer) buffer).flip();
        out.write(buffer.array());

        buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(2334950737559900225L);
        ((Buffer) buffer).flip();
        out.write(buffer.array());

        buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(3617552046287187010L);
        ((Buffer) buffer).flip();
        out.write(buffer.array());

        return total;
    }
}
