/*
 * Holds a static Executor that IqidManager uses instead of its own when it is non-null.
 */
package org.velreren.video.iqid;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    private static Executor executor;

    public static Executor getExecutor() {
        return executor;
    }
}
