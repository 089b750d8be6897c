/*
 * Hands out one reused StringBuilder per pool object. The builder is emptied on every acquire, and
 * shrunk when its capacity has grown past twenty times the initial size. Optional debug counters
 * are kept per key in a static map that all pools share.
 */
package org.velreren.android.filecache;

import java.util.HashMap;
import java.util.Map;

public class StringBuilderPool {
    private final StringBuilder sb;
    /**
     * lt is the length the builder is cut back to and ut the capacity that triggers it. For an
     * initial capacity of 256 they are 256 and 5120.
     */
    private int lt, ut;
    private boolean debugEnabled = false;

    private String key;

    public StringBuilderPool(int initialCapacity, String key) {
        this.lt = initialCapacity;
        this.ut = initialCapacity * 20;
        this.sb = new StringBuilder(initialCapacity);
        this.key = key;

        if (debugEnabled && StringBuilderPool.debugInfos == null) {
            StringBuilderPool.debugInfos = new HashMap<String,DebugInfo>();
        }
    }

    /**
     * Returns the same builder on every call, so a caller must be done with the previous result
     * before acquiring again.
     */
    public StringBuilder acquire() {
        if (debugEnabled) {
            DebugInfo debugInfo = debugInfos.get(key);
            if (debugInfo != null) {
                debugInfo.usageCount++;
                debugInfo.len += sb.length();
            } else {
                debugInfo = new DebugInfo();
                debugInfo.usageCount = 1;
                debugInfo.len = sb.length();

                debugInfos.put(key,debugInfo);
            }
        }

        // trim only when over the upper thre
        if (sb.capacity() > ut) {
            // trim to lower thre first
            sb.setLength(lt);
            // With an initial capacity of 256 and a builder grown to 8000 chars, 8000 exceeds
            // 5120. The length is cut to 256 and trimToSize lets the capacity shrink toward that
            // size, then the builder is cleared.
            sb.trimToSize();
        }

        // delete all
        sb.setLength(0);
        return sb;
    }

    private static Map<String,DebugInfo> debugInfos;

    private static class DebugInfo {
        int len;
        int usageCount;

        @Override
        public String toString() {
            return "DebugInfo{" +
                    "len=" + len +
                    ", usageCount=" + usageCount +
                    '}';
        }
    }
}
