package org.velreren.basecore.job;

/**
 * A unit of work run by JobManager on one of its consumer threads.
 */
public abstract class Job {
    /**
     * Set by JobManager when the job is inserted into its storage.
     */
    volatile long jobId;
    /**
     * Tag the job can be looked up by with JobManager.getJobsByTag.
     */
    String jobTag;
    protected String groupId;
    protected String jobName;
    protected boolean persistent;
    /**
     * Level set by JobManager from the delay or the priority of the adding UI thread.
     */
    private int priority;

    /**
     * The work of the job; a thrown Throwable ends the job.
     */
    protected abstract void runJob() throws Throwable;

    /**
     * Called by JobManager once the job is stored, before a consumer may run it.
     */
    public void onAdded() {
        JobLog.logDebug("job %d added: %s", jobId, jobName);
    }

    /**
     * Persistent jobs are kept in the safe queue.
     */
    public String getQueueType() {
        return persistent ? QueueType.SAFE : QueueType.NORMAL;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getJobName() {
        return jobName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "Job{id=" + jobId + ", name=" + jobName + ", group=" + groupId + ", tag=" + jobTag
                + ", persistent=" + persistent + ", priority=" + priority + "}";
    }
}
