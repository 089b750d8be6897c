/*
 * Converts Serializable objects to bytes and back with Java object streams, for pingbacks held as
 * blobs. Both directions log any failure and return null instead of throwing, so a null result
 * means either null input or a failed conversion. closeQuietly releases the streams in finally
 * blocks.
 */
package org.velreren.android.pingback.internal.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.velreren.android.pingback.internal.logger.PingbackLog;

/**
 * Serialization helpers for stored pingbacks.
 *
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * A null array makes the ByteArrayInputStream constructor throw, which the catch turns into a
     * null result. The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException
     * where the caller assigns the result.
     */
    public static <T extends Serializable> T byteArray2Object(byte[] array) {
        ByteArrayInputStream arrayInputStream = null;
        ObjectInputStream objectInputStream = null;
        Serializable serializable = null;

        try {
            arrayInputStream = new ByteArrayInputStream(array);
            objectInputStream = new ObjectInputStream(arrayInputStream);
            serializable = (Serializable) objectInputStream.readObject();
            objectInputStream.close();
            arrayInputStream.close();
        } catch (Throwable ex) {
            PingbackLog.e("byteArray2Object", ex);
        } finally {
            // The streams were already closed on success, and closing them again does nothing.
            closeQuietly(arrayInputStream);
            closeQuietly(objectInputStream);
        }

        //noinspection unchecked
        return (T) serializable;
    }

    public static byte[] object2ByteArray(Serializable serializable) {
        // Null input returns null before any stream is built, the same value a failed write gives.
        if (serializable == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        byte[] result = null;

        try {
            outputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(serializable);
            result = outputStream.toByteArray();
        } catch (Throwable ex) {
            PingbackLog.e("object2ByteArray", ex);
        } finally {
            // The object stream is closed before the byte stream it wraps.
            closeQuietly(objectOutputStream);
            closeQuietly(outputStream);
        }

        return result;
    }

    /**
     * Only IOException is swallowed, so a runtime exception from close still propagates.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }
}
