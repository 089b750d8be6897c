// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby.transfer;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A payload: bytes (type 2) or a stream (type 3). A stream crosses to HMS Core as the read end of
 * a pipe that a thread fills from it.
 */
public class Data implements Parcelable {
    public static final int TYPE_BYTES = 2;
    public static final int TYPE_STREAM = 3;
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final long id;
    private final int type;
    private final byte[] bytes;
    private final Stream stream;

    private Data(long id, int type, byte[] bytes, Stream stream) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.stream = stream;
    }

    public static Data fromBytes(byte[] bytes) {
        return new Data(NEXT_ID.getAndIncrement(), TYPE_BYTES, bytes, null);
    }

    public static Data fromStream(InputStream inputStream) {
        return new Data(NEXT_ID.getAndIncrement(), TYPE_STREAM, null, new Stream(inputStream));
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

    @Override
    public int describeContents() {
        return type == TYPE_STREAM ? CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        if (type == TYPE_BYTES) {
            dest.writeByteArray(bytes);
        } else {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                new Thread(() -> pump(stream.asInputStream(), new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))).start();
                pipe[0].writeToParcel(dest, PARCELABLE_WRITE_RETURN_VALUE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        try (InputStream source = in; OutputStream sink = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                sink.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
            // the reader went away: the transfer ends here
        }
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            long id = in.readLong();
            int type = in.readInt();
            if (type == TYPE_BYTES) {
                return new Data(id, type, in.createByteArray(), null);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.CREATOR.createFromParcel(in);
            return new Data(id, type, null, new Stream(new ParcelFileDescriptor.AutoCloseInputStream(fd)));
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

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
