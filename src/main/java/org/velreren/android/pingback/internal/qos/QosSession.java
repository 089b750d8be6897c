package org.velreren.android.pingback.internal.qos;

import android.content.Context;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.context.ContextHolder;
import org.velreren.android.pingback.internal.db.QosSQLiteDataSource;

/**
 * The QoS counters of one dump window, one QosStats per category. Category 0 also holds the
 * session-wide counters (requests, samples, timings).
 */
final class QosSession {
    private static final String[] CATEGORIES = {"default", "guaranteed", "delayed"};

    private final QosStats[] stats = new QosStats[CATEGORIES.length];

    /**
     * Guaranteed pingbacks count in category 1, other delayed ones in 2, the rest in 0.
     */
    static int indexOf(Pingback pingback) {
        if (pingback == null) {
            return 0;
        }
        if (pingback.isGuaranteed()) {
            return 1;
        }
        return pingback.isDelayed() ? 2 : 0;
    }

    QosStats getStats(int index) {
        if (index < 0 || index >= stats.length) {
            index = 0;
        }
        if (stats[index] == null) {
            QosStats s = new QosStats();
            s.category = CATEGORIES[index];
            stats[index] = s;
        }
        return stats[index];
    }

    boolean isEmpty() {
        for (QosStats s : stats) {
            if (s != null && !s.isClean()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Extends every window of this session up to now.
     */
    void refresh() {
        for (QosStats s : stats) {
            if (s != null) {
                s.updateEndTime();
            }
        }
    }

    /**
     * Closes the windows and stores the non-empty ones; QosMonitor.dumpQos reports them.
     */
    void flush() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        QosSQLiteDataSource db = new QosSQLiteDataSource(context);
        for (QosStats s : stats) {
            if (s != null && !s.isClean()) {
                s.updateEndTime();
                s.computeAverages();
                db.save(s);
            }
        }
    }
}
