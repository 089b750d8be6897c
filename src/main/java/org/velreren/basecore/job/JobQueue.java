package org.velreren.basecore.job;

import java.util.Collection;

/**
 * A container for keeping track of all jobs.
 */
public interface JobQueue {

    /**
     * Returns whether the record was inserted.
     */
    boolean insert(JobRecord record);

    /**
     * Jobs of excludeGroups are skipped.
     */
    JobRecord nextJob(Collection<String> excludeGroups);

    boolean remove(JobRecord jobRecord);

    //number of jobs in this queue
    int size();

    //find one record by input  criteria.
    JobHolder findJob(long id, Collection<String> excludeGroups);

    // Peek job
    JobHolder peekJob(Collection<String> excludeGroups);
    
    JobRecord getJobById(long id);
}
