// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A payload: bytes (type 2) or a stream (type 3).
 */
public class Data {
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_STREAM = 3;
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final long id = NEXT_ID.getAndIncrement();
    private final int type;
    private final byte[] bytes;
    private final Stream stream;

    private Data(int type, byte[] bytes, Stream stream) {
        this.type = type;
        this.bytes = bytes;
        this.stream = stream;
    }

    public static Data fromBytes(byte[] bytes) {
        return new Data(TYPE_BYTES, bytes, null);
    }

    public static Data fromStream(InputStream inputStream) {
        return new Data(TYPE_STREAM, null, new Stream(inputStream));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public Stream asStream() {
        return stream;
    }

    public static class Stream {
        private final InputStream inputStream;

        Stream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public InputStream asInputStream() {
            return inputStream;
        }
    }
}
