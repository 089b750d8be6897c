package org.velreren.basecore.job;

/**
 * Names of the two queues of JobManager: persistent jobs go to the safe queue, the others to the
 * normal queue.
 */
public final class QueueType {
    public static final String NORMAL = "normal";
    public static final String SAFE = "safe";

    private QueueType() {
    }
}
