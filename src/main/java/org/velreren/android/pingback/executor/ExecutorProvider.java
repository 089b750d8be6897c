package org.velreren.android.pingback.executor;

import java.util.concurrent.Executor;

public abstract class ExecutorProvider {
    /**
     * Get a custom {@link Executor}.
     * <p>Default implement returns <code>null</code>.
     */
    public Executor getExecutor() {
        // Null means no custom executor. Subclasses override this to supply one.
        return null;
    }
}
