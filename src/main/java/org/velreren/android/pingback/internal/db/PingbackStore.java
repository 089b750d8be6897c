/*
 * Declares the pingback persistence operations: single and batch insert and delete, queries
 * filtered by time, timing policy and batch size, counts, and purging by age; PingbackStoreWrapper
 * and MmkvPingbackStore implement it.
 */
package org.velreren.android.pingback.internal.db;

import java.util.List;

import org.velreren.android.pingback.Pingback;

public interface PingbackStore {

    long insert(Pingback pingback);

    int insertAll(List<Pingback> pingbacks);

    void delete(Pingback pingback);

    int deleteAll(List<Pingback> pingbacks);

    List<Pingback> queryOlderThan(long limitTime, int maxSize);

    List<Pingback> queryPending(long currentTime);

    List<Pingback> queryFirst(int delayPolicy, int size);

    List<Pingback> queryBefore(int delayPolicy, int size, long targetTime);

    int count();

    int countByType(int delayPolicy);

    void deleteOlderThan(long limitTime);

    int countAll();
}
