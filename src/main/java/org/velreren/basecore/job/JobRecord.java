package org.velreren.basecore.job;

/**
 * A job as kept in a JobStorage: its id, record priority and the time it may run.
 */
public class JobRecord {
    private long id;
    private final int priority;
    final Job baseJob;
    /**
     * nanoTime from which the job may run; Long.MIN_VALUE for a job without delay.
     */
    private final long delayUntilNs;
    /**
     * Session of the JobManager whose consumer runs the job; JobManager adds jobs with
     * Long.MIN_VALUE (not running).
     */
    private final long runningSessionId;

    public JobRecord(int priority, Job job, long delayUntilNs, long runningSessionId) {
        this.priority = priority;
        this.baseJob = job;
        this.delayUntilNs = delayUntilNs;
        this.runningSessionId = runningSessionId;
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public Job getJob() {
        return baseJob;
    }

    public String getGroupId() {
        return baseJob.getGroupId();
    }

    public long getDelayUntilNs() {
        return delayUntilNs;
    }

    /**
     * JobManager treats every job as ready (its isReady is always true), so no job waits for it.
     */
    public boolean isReadyRequired() {
        return false;
    }

    @Override
    public String toString() {
        return "JobRecord{id=" + id + ", priority=" + priority + ", delayUntilNs=" + delayUntilNs
                + ", runningSessionId=" + runningSessionId + ", job=" + baseJob + "}";
    }
}
