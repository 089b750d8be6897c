package org.velreren.basecore.job;

/**
 * A job with the settings it is added to JobManager with: record priority, delay, name, tag and
 * group.
 */
public abstract class JobRequest extends Job {
    /**
     * Higher values are taken first.
     */
    private int jobPriority = 1;
    private long delayTime;

    public int getJobPriority() {
        return jobPriority;
    }

    public void setJobPriority(int jobPriority) {
        this.jobPriority = jobPriority;
    }

    /**
     * Delay in ms before the job may run.
     */
    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobTag(String jobTag) {
        this.jobTag = jobTag;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
