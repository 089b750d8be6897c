/*
 * Entry point for stored pingbacks. Every PingbackDataSource call is forwarded unchanged to one
 * PingbackSQLiteDataSource made in the constructor. Arguments, return values and exceptions pass
 * straight through. There is no caching, threading or fallback here, so any change in storage
 * behaviour belongs in the delegate.
 */
package org.velreren.android.pingback.internal.db;

import android.content.Context;

import java.util.List;

import org.velreren.android.pingback.PbSendPolicy;
import org.velreren.android.pingback.Pingback;

/**
 * PingbackDataSource访问入口
 *
 */
public class PingbackRepository implements PingbackDataSource {

    /**
     * Each repository owns its own delegate, so two repositories use two separate data source
     * objects.
     */
    private final PingbackSQLiteDataSource mDataSource;

    public PingbackRepository(Context context) {
        // The delegate is built eagerly, so any setup it does runs when the repository is
        // constructed.
        mDataSource = new PingbackSQLiteDataSource(context);
    }

    @Override
    public int deletePingbacks(List<Pingback> pingbacks) {
        return mDataSource.deletePingbacks(pingbacks);
    }

    @Override
    public int deletePingbacksById(List<Long> ids) {
        return mDataSource.deletePingbacksById(ids);
    }

    @Override
    public List<Pingback> getAll() {
        return mDataSource.getAll();
    }

    @Override
    public List<Pingback> getAllDelayed(long afterTimeMillis) {
        return mDataSource.getAllDelayed(afterTimeMillis);
    }

    @Override
    public int getPingbackCount() {
        return mDataSource.getPingbackCount();
    }

    @Override
    public int getPingbackCount(int policy) {
        return mDataSource.getPingbackCount(policy);
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit) {
        return mDataSource.getPingbacks(type, limit);
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit, long afterTimestamp) {
        return mDataSource.getPingbacks(type, limit, afterTimestamp);
    }

    @Override
    public List<Pingback> getPingbacks(int type, int limit, List<String> filterIds, long afterTimestamp) {
        // The filter ids and timestamp go to the delegate as given, including null or empty
        // values.
        return mDataSource.getPingbacks(type, limit, filterIds, afterTimestamp);
    }

    @Override
    public int saveOrUpdateAll(List<Pingback> pingbacks) {
        return mDataSource.saveOrUpdateAll(pingbacks);
    }

    @Override
    public long saveOrUpdateOne(Pingback pingback) {
        // The returned long comes straight from the delegate.
        return mDataSource.saveOrUpdateOne(pingback);
    }

    @Override
    public void saveRawData(int id, PbSendPolicy policy, byte[] rawData) {
        // Nothing is returned, so the caller gets no signal whether the raw data was stored.
        mDataSource.saveRawData(id, policy, rawData);
    }
}
