/*
 * Big-endian number packing and byte-array joining, used to build and parse frame headers.
 */
package com.iqiyi.a.lelink.cloud.socket;

public class ByteUtil {
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Writes the low len bytes of data, most significant first, and returns the offset just past
     * them: writeNumber(b, 0x0102, 0, 2) sets b[0]=1 and b[1]=2 and returns 2.
     */
    public static int writeNumber(byte[] target, long data, int offset, int len) {
        for(int i = 0; i < len; ++offset) {
            long number = data >> (len - i - 1) * 8;
            target[offset] = (byte)((int)number);
            ++i;
        }

        return offset;
    }

    /**
     * Reverses writeNumber; masking with 255 keeps bytes above 0x7F unsigned, so {0, 0, 0, 0xC8}
     * reads as 200, not -56.
     */
    public static long readNumber(byte[] bytes, int offset, int len) {
        long result = 0L;

        for(int i = 0; i < len; ++i) {
            result = result << 8 | (long)bytes[offset + i] & 255L;
        }

        return result;
    }

    public static byte[] concat(byte[] head, byte[] body) {
        return concat(head, body, EMPTY_BYTES);
    }

    public static byte[] concat(byte[] head, byte[] body, byte[] tail) {
        byte[] result = new byte[head.length + body.length + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(body, 0, result, head.length, body.length);
        System.arraycopy(tail, 0, result, head.length + body.length, tail.length);
        return result;
    }

    /**
     * Returns the last size bytes, or null when the array is shorter than size.
     */
    public static byte[] takeLast(byte[] bytes, int size) {
        if(bytes.length < size) {
            return null;
        } else {
            byte[] result = new byte[size];
            System.arraycopy(bytes, bytes.length - size, result, 0, size);
            return result;
        }
    }
}
