/*
 * Keeps the most recent log entries in a fixed-capacity list that is filled once and then
 * overwritten in a cycle. append stamps each entry with a wall-clock time, process id and thread
 * id, and writes it while holding a lock on the list. toString reads the entries oldest first and
 * renders each on its own line.
 */
package org.velreren.android.debuglog;

import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.velreren.basecore.sp.CoreExceptionReporter;

public class LogRingBuffer {
    private List<LogEntry> entries = new ArrayList<>();

    /**
     * Public and mutable; the int constructor sets it, otherwise it is 200. With capacity 0, the
     * first append marks the buffer full and nothing is ever stored.
     */
    public int capacity = 200;
    private int writeIndex = 0;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("");
    private boolean full = false;
    public boolean enabled = true;
    /**
     * Offset from the nanoTime-based clock to wall time, taken on the first append; 0 means it has
     * not been taken yet.
     */
    private volatile long baseTime = 0;

    public LogRingBuffer() {
    }

    public LogRingBuffer(int capacity) {
        this.capacity = capacity;
    }

    /**
     * An inner class rather than a static one, so toString can use the enclosing buffer's
     * dateFormat.
     */
    class LogEntry {
        String tag;
        String subTag;
        String message;
        int processId;
        int threadId;
        long timeMillis;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append(dateFormat.format(timeMillis));
            sb.append(" ");
            sb.append(processId);
            sb.append(" ");
            sb.append(threadId);
            sb.append(" ");
            sb.append(subTag);
            sb.append(" ");
            sb.append(tag);
            sb.append(" ");
            sb.append(message);

            // entries are cut to 512 characters, ending with a line break
            if (sb.length() > 512) {
                // Example: a 600-character line keeps its first 511 characters plus the inserted
                // newline, giving exactly 512.
                sb.insert(511, "\n");
                return sb.toString().substring(0, 512);
            }

            sb.append("\n");
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        try {
            if (entries != null && entries.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // once the buffer has wrapped, the oldest entry sits at writeIndex
                int startIndex = full ? writeIndex : 0;
                // Example with capacity 3 after four appends: writeIndex is 1 and full is true, so
                // entries 1, 2 and 0 are read in that order.
                int readCount = full ? capacity : entries.size();
                for (int i = 0; i < readCount; i++) {
                    LogEntry logEntry = entries.get((startIndex + i) % readCount);
                    sb.append(logEntry.toString());
                }
                return sb.toString();
            }
            return "";
        } catch (Throwable t) {
            CoreExceptionReporter.report(t);
            return "";
        }
    }

    public void append(String tag, String subTag, String content) {
        if (!enabled)
            return;

        if(entries == null)
            return;

        // Elapsed monotonic milliseconds. Adding baseTime turns them into wall-clock time that
        // later system clock changes do not shift.
        long currentTimeMillis = System.nanoTime() / 1000000;
        if(baseTime == 0) {
            baseTime = System.currentTimeMillis() - currentTimeMillis;
        }

        long date = currentTimeMillis + baseTime;
        int pid = Process.myPid();
        int tid = Process.myTid();
        synchronized (entries)
        {
            // wrap around once capacity is reached; existing entries are then reused
            if (writeIndex >= capacity) {
                writeIndex = 0;
                full = true;
            }

            // Before wrapping, writeIndex equals the list size, so each append adds a new entry at
            // the end.
            if (!full) {
                entries.add(writeIndex, new LogEntry());
            }

            // After wrapping, this reuses the entry at writeIndex; with capacity 3, the fourth
            // append overwrites entry 0.
            if (entries.size() > 0 && writeIndex < entries.size()) {
                LogEntry logEntry = entries.get(writeIndex);
                logEntry.tag = tag;
                logEntry.subTag = subTag;
                logEntry.message = content;
                logEntry.processId = pid;
                logEntry.threadId = tid;
                logEntry.timeMillis = date;

                writeIndex++;
            }
        }
    }
}
