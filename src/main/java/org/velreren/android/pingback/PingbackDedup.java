/*
 * Keeps a caller-owned set of recently seen pingbacks, keyed by creation time and UUID, so that
 * repeated submissions can be recognised. It also checks whether a pingback's path and type pair
 * appears in the cloud-controlled storage-preference list. Both set methods are synchronized on
 * the class, so a lookup and a prune never interleave on one set.
 */
package org.velreren.android.pingback;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.velreren.android.pingback.internal.DedupRecord;
import org.velreren.android.pingback.internal.log.PingbackLog;

public class PingbackDedup{

    public static synchronized boolean isDuplicate(HashSet<DedupRecord> cache,
                                                                Pingback p){
        boolean isDupl = false;
        Iterator<DedupRecord> iterator = cache.iterator();
        while (iterator.hasNext()){
            DedupRecord record = iterator.next();
            // A match needs the same creation timestamp and an equal UUID string. TextUtils.equals
            // treats two null UUIDs as equal.
            if(p.getCreateTime() == record.getCreateTime() &&
                    TextUtils.equals(p.getUuidString(), record.getUuid())){
                isDupl = true;
                PingbackLog.debug("PingbackRecord","包含重复的Pingback");
                break;
            }
        }
        return isDupl;
    }

    public static synchronized void record(HashSet<DedupRecord> cache, Pingback p) {
        long currentTimeMs = System.currentTimeMillis();
        DedupRecord record = new DedupRecord(p.getCreateTime(), p.getUuidString());
        Iterator<DedupRecord> iterator = cache.iterator();
        while (iterator.hasNext()) {
            DedupRecord e = iterator.next();
            //清除超过5s的pingback信息
            if (currentTimeMs - e.getRecordTime() > 1000 * 5) {
                iterator.remove();
            }
        }
        cache.add(record);
        PingbackLog.debug("PingbackRecord","添加记录，size=" + cache.size());
    }

    public static boolean isOptimized(Pingback p) {
        String msgPath = p.getMsgPathWithUrl();
        String storeKey = CloudControlManager.getStoragePrefer();
        if (TextUtils.isEmpty(storeKey)) {
            return false;
        }
        String t = p.getParams().get("t");
        // The event key is the path, a dash, then the t parameter, matched exactly against the
        // comma-split list. For example, path "/act" with t=20 gives "/act-20", and a missing t
        // gives "/act-null".
        String event = msgPath + "-" + t;
        List<String> list = Arrays.asList(storeKey.split(","));
        return list.contains(event);
    }
}
