/*
 * Implements PingbackStore by passing each call, with its arguments unchanged, to a
 * PingbackSQLiteDataSource and returning its result. Return codes, empty-input handling and
 * failure behavior are therefore those of that data source, and the wrapper holds no other state.
 */
package org.velreren.android.pingback.internal.db;

import android.content.Context;

import java.util.List;

import org.velreren.android.pingback.Pingback;

public class PingbackStoreWrapper implements PingbackStore {
    /**
     * Created in the constructor and never replaced, so each wrapper owns a separate data source
     * instance, even when two wrappers are built from the same context.
     */
    private final PingbackSQLiteDataSource store;

    public PingbackStoreWrapper(Context context) {
        store = new PingbackSQLiteDataSource(context);
    }

    @Override
    public long insert(Pingback pingback) {
        return store.insert(pingback);
    }

    @Override
    public int insertAll(List<Pingback> pingbacks) {
        return store.insertAll(pingbacks);
    }

    @Override
    public void delete(Pingback pingback) {
        store.delete(pingback);
    }

    @Override
    public int deleteAll(List<Pingback> pingbacks) {
        return store.deleteAll(pingbacks);
    }

    @Override
    public List<Pingback> queryOlderThan(long limitTime, int maxSize) {
        return store.queryOlderThan(limitTime, maxSize);
    }

    @Override
    public List<Pingback> queryPending(long currentTime) {
        return store.queryPending(currentTime);
    }

    @Override
    public List<Pingback> queryFirst(int delayPolicy, int size) {
        return store.queryFirst(delayPolicy, size);
    }

    @Override
    public List<Pingback> queryBefore(int delayPolicy, int size, long targetTime) {
        return store.queryBefore(delayPolicy, size, targetTime);
    }

    @Override
    public int count() {
        return store.count();
    }

    @Override
    public int countAll() {
        return store.countAll();
    }

    @Override
    public int countByType(int delayPolicy) {
        return store.countByType(delayPolicy);
    }

    @Override
    public void deleteOlderThan(long limitTime) {
        store.deleteOlderThan(limitTime);
    }
}
