package org.velreren.basecore.job.queue;

import org.velreren.basecore.job.MemoryJobQueue;

/**
 * Storage of the safe queue (the jobs added as persistent). JobManager's queue factory hands it no
 * Context, so its records are kept for the life of the process, in the same order as the normal
 * queue.
 */
public class PersistentJobQueue extends MemoryJobQueue {
    public PersistentJobQueue(long sessionId, String name) {
        super(sessionId, name);
    }
}
