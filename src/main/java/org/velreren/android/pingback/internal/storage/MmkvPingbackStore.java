/*
 * Persists pingbacks in a multi-process MMKV instance with the ID "pingback", each one serialized
 * to bytes by ObjectUtils and keyed by its UUID string. Every query and typed count reads all
 * keys, deserializes each entry and filters in memory, so cost grows with the number of stored
 * entries, and results come in allKeys order without sorting. Entries whose bytes are missing or
 * decode to null are skipped by these scans but still counted by count. The scanning and batch
 * methods synchronize on this instance, and that lock does not reach other processes sharing the
 * same MMKV data.
 */
package org.velreren.android.pingback.internal.storage;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.internal.db.PingbackStore;
import org.velreren.android.pingback.internal.db.ObjectUtils;
import org.velreren.android.pingback.internal.log.PingbackLog;

/**
 * Entries are keyed by each pingback's UUID string. If initialization failed,
 * store stays null: inserts and counts return -1, queries return null, deletes do nothing.
 */
public class MmkvPingbackStore implements PingbackStore {
    private MMKV store;

    public MmkvPingbackStore() {
        // If MmkvInitializer has not run at all, hasFailed is still false and the store is opened
        // anyway.
        if (!MmkvInitializer.hasFailed()) {
            store = MMKV.mmkvWithID("pingback", MMKV.MULTI_PROCESS_MODE);
        }
    }

    @Override
    public long insert(Pingback pingback) {
        if (store == null) {
            return -1;
        }
        // The id equals the create time; the key is the UUID, so two pingbacks created in the same
        // millisecond keep separate entries.
        pingback.setId(pingback.getCreateTime());
        store.encode(pingback.getUuidString(), ObjectUtils.object2ByteArray(pingback));
        PingbackLog.debug("PingbackManager", "Pingback inserted with id: ", pingback.getId());
        return pingback.getId();
    }

    @Override
    public synchronized int insertAll(List<Pingback> pingbacks) {
        if (store == null) {
            return -1;
        }
        // Returns 0 for a null or empty list, otherwise the list size. A pingback whose UUID is
        // already stored overwrites that entry, and a UUID repeated in the list is written twice,
        // keeps the later pingback and adds 2 to the result.
        if (pingbacks != null && !pingbacks.isEmpty()) {
            for (Pingback pingback : pingbacks) {
                pingback.setId(pingback.getCreateTime());
                store.encode(pingback.getUuidString(), ObjectUtils.object2ByteArray(pingback));
            }
            return pingbacks.size();
        }
        return 0;
    }

    @Override
    public void delete(Pingback pingback) {
        if (store == null) {
            return;
        }
        String key = pingback.getUuidString();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        store.removeValueForKey(key);
    }

    @Override
    public synchronized int deleteAll(List<Pingback> pingbacks) {
        if (store == null) {
            return -1;
        }
        if (pingbacks == null || pingbacks.isEmpty()) {
            return 0;
        }
        for (Pingback pingback : pingbacks) {
            // Removes by the same UUID key that insert and insertAll wrote.
            delete(pingback);
        }
        // The size is returned whether or not each key existed, so deleting three pingbacks of
        // which one was never stored still returns 3.
        return pingbacks.size();
    }

    @Override
    public synchronized List<Pingback> queryOlderThan(long limitTime, int maxSize) {
        if (store == null) {
            return null;
        }
        List<Pingback> pingbacks = new ArrayList<>();
        String[] keys = store.allKeys();
        if (keys == null || keys.length == 0) {
            return pingbacks;
        }
        for (String key : keys) {
            byte[] bytes = store.decodeBytes(key);
            if (bytes != null) {
                Pingback pb = ObjectUtils.byteArray2Object(bytes);
                // The time test is strict, and once maxSize entries are collected the loop keeps
                // decoding the remaining keys but adds nothing. With limitTime 1000, targets 900,
                // 1000 and 500 in key order and maxSize 1, only the 900 entry is returned.
                if (pb != null && pb.getDelayTargetTime() < limitTime && pingbacks.size() < maxSize) {
                    pingbacks.add(pb);
                }
            }
        }
        return pingbacks;
    }

    @Override
    public synchronized List<Pingback> queryPending(long currentTime) {
        if (store == null) {
            return null;
        }
        List<Pingback> pingbacks = new ArrayList<>();
        String[] keys = store.allKeys();
        if (keys == null || keys.length == 0) {
            return pingbacks;
        }
        for (String key : keys) {
            byte[] bytes = store.decodeBytes(key);
            if (bytes != null) {
                Pingback pb = ObjectUtils.byteArray2Object(bytes);
                // Unlike queryOlderThan, the target-time bound here is inclusive. Only
                // first-attempt entries with timing policy 0 qualify, and there is no size limit.
                if (pb != null && pb.getTimingPolicy() == 0 &&
                        pb.getRetryAttempt() == 0 && pb.getDelayTargetTime() <= currentTime) {
                    pingbacks.add(pb);
                }
            }
        }
        return pingbacks;
    }

    @Override
    public List<Pingback> queryFirst(int policy, int size) {
        if (store == null) {
            return null;
        }
        // Uses the current wall-clock time as the cutoff, so entries due now or earlier qualify.
        return queryBefore(policy, size, System.currentTimeMillis());
    }

    @Override
    public List<Pingback> queryBefore(int policy, int size, long targetTime) {
        if (store == null) {
            return null;
        }
        // Fixes the retry attempt at 0, so retried entries never appear here.
        return queryFiltered(policy, size, targetTime, 0);
    }

    public synchronized List<Pingback> queryFiltered(int policy, int size, long targetTime, int retryAttempt) {
        if (store == null) {
            return null;
        }
        List<Pingback> pingbacks = new ArrayList<>();
        String[] keys = store.allKeys();
        if (keys == null || keys.length == 0) {
            return pingbacks;
        }
        for (String key : keys) {
            byte[] bytes = store.decodeBytes(key);
            if (bytes != null) {
                Pingback pb = ObjectUtils.byteArray2Object(bytes);
                // Take policy 1, size 2, targetTime 5000 and retryAttempt 0, with entries (policy,
                // retry, target) of (1,0,4000), (1,1,3000), (1,0,5000) and (1,0,4500) in key
                // order. The first and third are taken, the second fails the retry match, and the
                // fourth is dropped because two were already collected.
                if (pb != null && pb.getTimingPolicy() == policy &&
                        pb.getRetryAttempt() == retryAttempt && pb.getDelayTargetTime() <= targetTime &&
                        pingbacks.size() < size) {
                    pingbacks.add(pb);
                }
            }
        }
        return pingbacks;
    }

    @Override
    public synchronized int count() {
        if (store == null) {
            return -1;
        }
        // Counts raw keys without decoding, so entries of every policy and retry attempt are
        // included, along with entries that cannot be decoded.
        String[] keys = store.allKeys();
        if (keys == null) {
            return 0;
        }
        return keys.length;
    }

    @Override
    public int countAll() {
        if (store == null) {
            return -1;
        }
        return countByTypeAndMode(-1, 0);
    }

    @Override
    public int countByType(int delayPolicy) {
        if (store == null) {
            return -1;
        }
        return countByTypeAndMode(delayPolicy, 0);
    }

    public synchronized int countByTypeAndMode(int delayPolicy, int retryAttempt) {
        if (store == null) {
            return -1;
        }
        String[] keys = store.allKeys();
        if (keys == null || keys.length == 0) {
            return 0;
        }
        int counter = 0;
        for (String key : keys) {
            byte[] bytes = store.decodeBytes(key);
            if (bytes != null) {
                Pingback pb = ObjectUtils.byteArray2Object(bytes);
                // Both fields must match exactly; entries with missing bytes or that decode to
                // null are not counted.
                if (pb != null && pb.getTimingPolicy() == delayPolicy &&
                        pb.getRetryAttempt() == retryAttempt) {
                    counter++;
                }
            }
        }
        return counter;
    }

    @Override
    public synchronized void deleteOlderThan(long limitTime) {
        if (store == null) {
            return;
        }
        String[] keys = store.allKeys();
        if (keys == null || keys.length == 0) {
            return;
        }
        for (String key : keys) {
            byte[] bytes = store.decodeBytes(key);
            if (bytes != null) {
                Pingback pb = ObjectUtils.byteArray2Object(bytes);
                // Age is judged by create time, not delay target time, with a strict bound;
                // entries that cannot be decoded are left in place.
                if (pb != null && pb.getCreateTime() < limitTime) {
                    // Deletes by the UUID read from the entry, the key insert wrote.
                    store.removeValueForKey(pb.getUuidString());
                }
            }
        }
    }
}
