package org.velreren.basecore.job;

/**
 * All job status
 */

public enum JobStatus {
    /**
     * Also returned while a job's delay has not passed.
     */
    WAITING_NOT_READY,
    WAITING_READY,
    RUNNING,
    /**
     * Returned when the job is neither running nor in the storage.
     */
    UNKNOWN
}
