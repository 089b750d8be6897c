/*
 * Stores each cache entry as one binary file in a root directory: a marker int, the full key, the
 * etag, three timestamps, the headers and the body. An in-memory map from file name to size,
 * filled by initialize from the files already present, keeps a running total that put and remove
 * update. After each write, prune deletes the files with the oldest modification times until the
 * total is back to 90 percent of the limit. initialize, get, put and remove all lock the instance,
 * so the map and the total change under one lock.
 */
package org.velreren.network.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.velreren.network.DebugLog;

/**
 * Keeps each entry in its own file under the cache directory. When the total passes the size
 * limit, the oldest entries are removed.
 */
public class DiskCache implements Cache {
    /**
     * Written first in every file; get treats a file that does not start with it as a miss.
     */
    private static final int MAGIC = 0x20211201;
    private final File rootDirectory;
    private final int maxSizeInBytes;
    private long totalSize = 0;
    /**
     * Maps each file name to its byte length as last recorded; totalSize is the sum of these
     * values.
     */
    private final Map<String, Long> sizes = new HashMap<>();

    public DiskCache(File rootDirectory, int maxSizeInBytes) {
        this.rootDirectory = rootDirectory;
        this.maxSizeInBytes = maxSizeInBytes;
    }

    @Override
    public synchronized void initialize() {
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            DebugLog.error("Unable to create cache dir %s", rootDirectory.getAbsolutePath());
            return;
        }
        File[] files = rootDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Every file in the directory counts toward the total, whether or not this class wrote
            // it.
            sizes.put(file.getName(), file.length());
            totalSize += file.length();
        }
    }

    private File fileFor(String key) {
        // Two keys with the same hash and length map to the same file. The full key stored inside
        // lets get tell them apart, and a put for one overwrites the other. Example: a
        // 20-character key with hash 12345 goes to "12345_20".
        return new File(rootDirectory, String.valueOf(key.hashCode()) + "_" + key.length());
    }

    @Override
    public synchronized CacheEntry get(String key, boolean asString) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // A foreign file or a colliding key is a miss, and the file is left in place.
            if (in.readInt() != MAGIC || !key.equals(in.readUTF())) {
                return null;
            }
            CacheEntry entry = new CacheEntry();
            String etag = in.readUTF();
            // put writes a null etag as an empty string, so an empty string reads back as null.
            entry.etag = etag.isEmpty() ? null : etag;
            entry.lastModified = in.readLong();
            entry.serverDate = in.readLong();
            entry.cacheTimestamp = in.readLong();
            int count = in.readInt();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < count; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            entry.headers = headers;
            entry.responseHeaders.putAll(headers);
            // A file cut short makes readFully throw EOFException, which is an IOException, so the
            // catch below drops the entry.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            entry.data = data;
            entry.contentLength = data.length;
            return entry;
        } catch (IOException e) {
            DebugLog.debug("%s: %s", file.getAbsolutePath(), e.toString());
            // Deleting the unreadable file stops the next get from failing on it again; remove
            // also takes its size off the total.
            remove(key);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    @Override
    public synchronized void put(String key, CacheEntry entry) {
        // Entries that hold only a stream have no bytes to write and are not stored.
        if (entry == null || entry.data == null) {
            return;
        }
        File file = fileFor(key);
        DataOutputStream out = null;
        // The directory may have been removed since initialize (cache cleared by the system).
        if (!rootDirectory.exists()) {
            rootDirectory.mkdirs();
        }
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeInt(MAGIC);
            out.writeUTF(key);
            out.writeUTF(entry.etag == null ? "" : entry.etag);
            out.writeLong(entry.lastModified);
            out.writeLong(entry.serverDate);
            // A timestamp of 0 or less is replaced with the time of this write, so isExpired
            // measures age from this put.
            out.writeLong(entry.cacheTimestamp > 0 ? entry.cacheTimestamp : System.currentTimeMillis());
            Map<String, String> headers = entry.headers == null ? Collections.<String, String>emptyMap() : entry.headers;
            out.writeInt(headers.size());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue() == null ? "" : header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
            // The stream is closed before the file length is read, so the recorded size is that of
            // the finished file. out is then set to null so the finally block does not close it
            // again.
            out.close();
            out = null;
            Long old = sizes.put(file.getName(), file.length());
            // Only the change in size is added, so overwriting a key does not count it twice.
            totalSize += file.length() - (old == null ? 0 : old);
            prune();
        } catch (IOException e) {
            DebugLog.debug("Could not write %s", file.getAbsolutePath());
            // Drops a half-written file so that get cannot read it.
            file.delete();
        } finally {
            closeQuietly(out);
        }
    }

    @Override
    public synchronized void remove(String key) {
        File file = fileFor(key);
        Long old = sizes.remove(file.getName());
        if (old != null) {
            totalSize -= old;
        }
        file.delete();
    }

    private void prune() {
        if (totalSize <= maxSizeInBytes) {
            return;
        }
        File[] files = rootDirectory.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest modification time comes first. get only reads, so the order follows when
                // each file was written, not when it was used.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            // Pruning stops at 90 percent of the limit, which leaves room for more puts before the
            // next prune. Example: with a limit of 1,000,000 bytes and 1,200,000 stored, the
            // oldest files go until at most 900,000 remain.
            if (totalSize <= maxSizeInBytes * 0.9f) {
                break;
            }
            Long old = sizes.remove(file.getName());
            // Files missing from the map count with their length on disk.
            totalSize -= old == null ? file.length() : old;
            file.delete();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
