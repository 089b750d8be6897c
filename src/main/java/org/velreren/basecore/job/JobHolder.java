package org.velreren.basecore.job;

/**
 * A record found in a JobQueue by findJob or peekJob; the record stays in the queue.
 */
public class JobHolder {
    private final JobRecord jobRecord;

    public JobHolder(JobRecord jobRecord) {
        this.jobRecord = jobRecord;
    }

    public JobRecord getJobRecord() {
        return jobRecord;
    }
}
