package org.velreren.basecore.job;

import java.util.Collection;

/**
 * Storage of the jobs of one JobManager queue.
 */

public interface JobStorage {

    /**
     * inserts the job into store
     * @return Returns the id of the job.
     */
    long insert(JobRecord jobRecord);

    /**
     * Updates the store for the given job.
     *
     * @param job The job to be updated
     */
    void update(JobRecord job);

    /**
     * Re-inserts a job that was taken before.
     *
     * @return id of the job
     */
    long restore(JobRecord job);

    /**
     * Number of jobs in the JobStorage.
     */
    int count();

    /**
     * Jobs of the excluded groups are not counted.
     */
    int countJobs(boolean ready, Collection<String> excludedGroups);

    /**
     * JobManager passes the groups that have a running job and treats null as no job to run.
     */
    JobRecord takeNextJob(boolean ready, Collection<String> excludedGroups);

    /**
     * Gets the nanotime when the next job will be available (might be in the past).
     * @return nanotime when the next job will be available, or null
     */
    Long nextRunTime(boolean ready);

    /**
     * Finds a job with given Id
     *
     * @param id the job id
     * @return the job, or null
     */
    JobRecord getJobById(long id);
}
