/*
 * Identifies a sent pingback by its creation time and uuid. recordTime is stamped from the wall
 * clock at construction and is left out of equals and hashCode, so two records of the same
 * pingback made at different moments still match.
 */
package org.velreren.android.pingback.internal;

import android.text.TextUtils;

/**
 * One pingback already handed to the sender: its creation time and uuid, and when it was
 * recorded.
 */
public final class DedupRecord {
    private final long createTime;
    private final String uuid;
    private final long recordTime;

    public DedupRecord(long createTime, String uuid) {
        this.createTime = createTime;
        this.uuid = uuid;
        this.recordTime = System.currentTimeMillis();
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getUuid() {
        return uuid;
    }

    public long getRecordTime() {
        return recordTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DedupRecord)) {
            return false;
        }
        DedupRecord other = (DedupRecord) o;
        return createTime == other.createTime && TextUtils.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // The 64-bit time is folded into 32 bits by xoring its halves, then the uuid is mixed in.
        // A null uuid counts as 0, which matches TextUtils.equals treating two nulls as equal.
        return (int) (createTime ^ (createTime >>> 32)) * 31 + (uuid == null ? 0 : uuid.hashCode());
    }
}
