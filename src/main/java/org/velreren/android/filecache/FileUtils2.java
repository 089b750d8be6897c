/*
 * Coordinates file access through one ReentrantReadWriteLock per path string, kept in a static map
 * together with a count of the callers currently using each lock. Each file operation calls
 * getLock, locks the read or write side, does its I/O, unlocks, and only then calls releaseLock.
 * releaseLock lowers the count and removes the lock once it is idle. Writes and deletes take the
 * write side and reads take the read side, so within this process a read never overlaps a write to
 * the same path. Paths are compared as plain strings, so two spellings of one file get separate
 * locks.
 */
package org.velreren.android.filecache;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.velreren.basecore.sp.CoreExceptionReporter;

public class FileUtils2 {
    /**
     * Maps each path string to its lock. getLock adds entries and releaseLock removes them, both
     * while synchronized on this map, which also guards lockUsers.
     */
    private static ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

    /**
     * Number of callers between getLock and releaseLock for each path string; guarded by locks.
     */
    private static ConcurrentMap<String, Integer> lockUsers = new ConcurrentHashMap<String, Integer>();


    /**
     * Counts the caller as a user before returning the lock, and does both inside the synchronized
     * block, so a releaseLock on another thread cannot drop the entry between the count and the
     * return. Each call must be paired with exactly one releaseLock for the same string, or the
     * count never reaches zero and the entry stays in the map.
     */
    private static ReentrantReadWriteLock getLock(String uniq) {
        synchronized (locks) {
            Integer users = lockUsers.get(uniq);
            lockUsers.put(uniq, users == null ? 1 : users + 1);
            if (locks.containsKey(uniq)) {
                return locks.get(uniq);
            }
            if (!locks.containsKey(uniq)) {
                locks.put(uniq, new ReentrantReadWriteLock());
            }
            return locks.get(uniq);
        }
    }

    /**
     * Copies the string through a 4096-char buffer under the path's write lock. When append is
     * false it replaces the file's content, and otherwise it adds to the end. Returns true only
     * after the flush succeeds. A null string returns false without touching the lock, and an
     * IOException leaves the result false.
     */
    public static boolean writeStringToFile(String string, String filepath, boolean append) {
        if (string == null) {
            return false;
        }

        boolean result = false;
        FileWriter fw = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        ReentrantReadWriteLock lock = getLock(filepath);
        try {
            lock.writeLock().lock();
            File file = new File(filepath);
            // Creating missing parent folders lets a caller write to a fresh cache path in one
            // call.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            fw = new FileWriter(file, append);
            br = new BufferedReader(new StringReader(string));
            bw = new BufferedWriter(fw);
            char[] cbuf = new char[4096];
            int len;
            while ((len = br.read(cbuf)) != -1) {
                bw.write(cbuf, 0, len);
            }
            bw.flush();
            result = true;
        } catch (IOException ex) {

        } finally {
            closeQuietly(br);
            closeQuietly(bw);
            closeQuietly(fw);
            // The unlock must come before releaseLock, because releaseLock removes only an entry
            // whose lock is not write-locked. In the reverse order the entry would stay in the map
            // after its count is gone.
            lock.writeLock().unlock();

            releaseLock(filepath);
        }
        return result;
    }


    /**
     * Reports an IOException to CoreExceptionReporter instead of throwing it, so it can run inside
     * finally blocks without replacing the method's own outcome. Null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if ((closeable == null)) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            CoreExceptionReporter.report(e);
        }
    }

    /**
     * 释放lock,注意要在调用处把这个lock给unlock释放了
     *
     * @param uniq
     */
    private static void releaseLock(String uniq) {
        synchronized (locks) {
            Integer users = lockUsers.get(uniq);
            // With two users the count goes from 2 to 1 and is stored. With one user it goes to 0
            // and the count entry is removed, which lets the lock below be dropped.
            int left = users == null ? 0 : users - 1;
            if (left > 0) {
                lockUsers.put(uniq, left);
            } else {
                lockUsers.remove(uniq);
            }
            if (locks.containsKey(uniq)) {
                ReentrantReadWriteLock lock = locks.get(uniq);
                // Removes the entry only when no other caller still uses it, no thread is queued
                // and no thread holds either side. A later getLock then creates a fresh lock.
                if (left == 0 && !lock.hasQueuedThreads() && lock.getReadLockCount() == 0 && !lock.isWriteLocked()) {
                    locks.remove(uniq);
                }
            }
        }
    }

    /**
     * Returns the byte length of a regular file, or -1 for an empty path, a missing file or a
     * directory, so 0 always means an existing empty file. It reads the length without taking the
     * path's lock.
     */
    public static long getFileLength(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        File file = new File(filePath);
        return file.exists() && file.isFile() ? file.length() : -1;
    }

    /**
     * Deletes under the path's write lock, so it cannot run in the middle of a write or read made
     * through these helpers with the same path string. Returns false for null, for a file that
     * does not exist, or when the delete fails or raises SecurityException, which is reported.
     */
    public static boolean deleteFile(File file) {
        boolean suc = false;
        String uniq;
        if (file != null) {
            uniq = file.getPath();
            //获得file的lock
            ReentrantReadWriteLock lock = getLock(uniq);
            lock.writeLock().lock();
            try {
                suc = file.exists() && file.delete();
            } catch (SecurityException e) {
                CoreExceptionReporter.report(e);
            } finally {
                lock.writeLock().unlock();
                //释放file的lock
                releaseLock(uniq);
            }
        }
        return suc;
    }

    /**
     * Writes the whole text into the file, replacing what it held; parent folders are created.
     */
    public static boolean writeFileText(Context context, File file, String text) {
        // A null file gives false. Otherwise the path string is the same lock key that deleteFile
        // and readFileText use for this File.
        return file != null && writeStringToFile(text, file.getPath(), false);
    }

    /**
     * The file's text, or "" when it is missing or cannot be read. Reads share the path's lock
     * with writeStringToFile, so a read never sees half a write.
     */
    public static String readFileText(Context context, File file) {
        // The isFile check runs before any locking, so a missing file or a directory returns ""
        // without creating a lock entry.
        if (file == null || !file.isFile()) {
            return "";
        }
        String uniq = file.getPath();
        ReentrantReadWriteLock lock = getLock(uniq);
        BufferedReader reader = null;
        lock.readLock().lock();
        try {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            char[] cbuf = new char[4096];
            int len;
            while ((len = reader.read(cbuf)) != -1) {
                sb.append(cbuf, 0, len);
            }
            return sb.toString();
        } catch (IOException e) {
            CoreExceptionReporter.report(e);
            return "";
        } finally {
            closeQuietly(reader);
            lock.readLock().unlock();
            // Same order as in writeStringToFile: the reader is closed and the read side unlocked
            // before releaseLock, so an idle lock can be removed.
            releaseLock(uniq);
        }
    }
}
