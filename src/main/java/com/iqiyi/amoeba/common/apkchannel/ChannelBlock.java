/*
 * Holds one id-tagged payload buffer and its serialized size, which adds 12 bytes (an 8-byte
 * length and a 4-byte id, as ChannelFileWriter lays them out) to the payload's remaining bytes.
 */
package com.iqiyi.amoeba.common.apkchannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class ChannelBlock {

    private final int id;
    private final int size;
    private final ByteBuffer buffer;

    ChannelBlock(int id, ByteBuffer buffer) {
        this.id = id;
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
        this.buffer = buffer;
        // size is fixed from remaining() here, so moving the buffer's position later changes what
        // getBytes returns but not getSize.
        this.size = buffer.remaining() + (8 + 4);
    }

    public int getId() {
        return id;
    }

    public byte[] getBytes() {
        byte[] bytes = buffer.array();
        int arrayOffset = buffer.arrayOffset();
        return Arrays.copyOfRange(bytes, arrayOffset + buffer.position(), arrayOffset + buffer.limit());
    }

    public int getSize() {
        return size;
    }
}
