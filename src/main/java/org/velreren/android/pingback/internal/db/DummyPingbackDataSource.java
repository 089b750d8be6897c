/*
 * No-op PingbackDataSource, shared as one lazily created instance. Every write discards its input
 * and returns 0. Every read returns a new empty list, so a caller may add to its result without
 * affecting other callers. It lets pingback code run against the interface when no stored data is
 * wanted.
 */
package org.velreren.android.pingback.internal.db;

import java.util.ArrayList;
import java.util.List;

import org.velreren.android.pingback.PbSendPolicy;
import org.velreren.android.pingback.Pingback;

/**
 * A dummy PingbackDataSource.
 *
 */
public class DummyPingbackDataSource implements PingbackDataSource {
    private DummyPingbackDataSource() {
    }

    public static PingbackDataSource getInstance() {
        // The holder class is loaded on the first call here, and the JVM initialises INSTANCE once
        // and thread-safely, with no explicit locking.
        return DummyPingbackRepositoryHolder.INSTANCE;
    }

    @Override
    public int deletePingbacks(List<Pingback> pingbacks) {
        return 0;
    }

    @Override
    public int deletePingbacksById(List<Long> ids) {
        return 0;
    }

    @Override
    public List<Pingback> getAll() {
        // The list is fresh and mutable on each call, with an initial capacity of 1.
        return new ArrayList<>(1);
    }

    @Override
    public List<Pingback> getAllDelayed(long afterTimeMillis) {
        return new ArrayList<>(1);
    }

    @Override
    public int getPingbackCount() {
        return 0;
    }

    @Override
    public int getPingbackCount(int policy) {
        return 0;
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit) {
        return new ArrayList<>(1);
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit, long afterTimestamp) {
        return new ArrayList<>(1);
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit, List<String> filterIds,
                                       long afterTimestamp) {
        return new ArrayList<>(1);
    }

    @Override
    public int saveOrUpdateAll(List<Pingback> pingbacks) {
        return 0;
    }

    @Override
    public long saveOrUpdateOne(Pingback pingback) {
        // Returns 0 as the saved row id because nothing is stored.
        return 0;
    }

    /**
     * The raw bytes are dropped, and nothing can read them back later.
     */
    @Override
    public void saveRawData(int id, PbSendPolicy policy, byte[] rawData) {
    }

    private static class DummyPingbackRepositoryHolder {
        private static final DummyPingbackDataSource INSTANCE = new DummyPingbackDataSource();
    }
}
