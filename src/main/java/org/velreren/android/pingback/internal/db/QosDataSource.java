package org.velreren.android.pingback.internal.db;

import java.util.List;

import org.velreren.android.pingback.internal.qos.QosStats;

/**
 * Store of the QoS windows waiting to be reported.
 */
public interface QosDataSource {
    void delete(QosStats data);

    List<QosStats> load();

    long save(QosStats data);
}
