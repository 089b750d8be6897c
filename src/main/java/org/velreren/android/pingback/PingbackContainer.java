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
    private ScheduleManager builder;
    private PingbackMonitor monitor;
    private static boolean initialized = false;

    /**
     * Primary db.
     */
    private PingbackStore primaryContext = null;

    /**
     * Secondary db.
     */
    private PingbackStore secondaryContext = null;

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
     * The builder and monitor are created eagerly. Both stores stay null until their setters run.
     */
    private PingbackContainer() {
        builder = new ScheduleManager();
        monitor = PingbackMonitor.getInstance();
    }

    public ScheduleManager getBuilder() {
        return builder;
    }

    public PingbackMonitor getMonitor() {
        return monitor;
    }

    /**
     * Null until setPrimaryContext is called, so callers must handle a missing store.
     */
    public PingbackStore getPrimaryContext() {
        return primaryContext;
    }

    public PingbackStore getSecondaryContext() {
        return secondaryContext;
    }

    public void setPrimaryContext(PingbackStore primaryContext) {
        this.primaryContext = primaryContext;
    }

    public void setSecondaryContext(PingbackStore secondaryContext) {
        this.secondaryContext = secondaryContext;
    }
}
