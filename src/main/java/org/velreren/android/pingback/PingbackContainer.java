package org.velreren.android.pingback;

import org.velreren.android.pingback.internal.PingbackMonitor;
import org.velreren.android.pingback.internal.db.PingbackStore;

/**
 * Container which holds all precreated components for pingback usage.
 */
public class PingbackContainer {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * container.
     */
    private static volatile PingbackContainer instance;
    private ScheduleManager scheduleManager;
    private PingbackMonitor monitor;
    private static boolean initialized = false;

    /**
     * Primary db.
     */
    private PingbackStore primaryStore = null;

    /**
     * Secondary db.
     */
    private PingbackStore secondaryStore = null;

    public static PingbackContainer getInstance() {
        if (instance == null) {
            synchronized (PingbackContainer.class) {
                if (instance == null) {
                    instance = new PingbackContainer();
                }
            }
        }
        return instance;
    }

    /**
     * The schedule manager and monitor are created eagerly. Both stores stay null until their
     * setters run.
     */
    private PingbackContainer() {
        scheduleManager = new ScheduleManager();
        monitor = PingbackMonitor.getInstance();
    }

    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }

    public PingbackMonitor getMonitor() {
        return monitor;
    }

    /**
     * Null until setPrimaryStore is called, so callers must handle a missing store.
     */
    public PingbackStore getPrimaryStore() {
        return primaryStore;
    }

    public PingbackStore getSecondaryStore() {
        return secondaryStore;
    }

    public void setPrimaryStore(PingbackStore primaryStore) {
        this.primaryStore = primaryStore;
    }

    public void setSecondaryStore(PingbackStore secondaryStore) {
        this.secondaryStore = secondaryStore;
    }
}
