package org.velreren.basecore.job;

/**
 * Told by JobManager about each job it adds.
 */
public interface JobListener {
    void onJobAdded(Job job);
}
