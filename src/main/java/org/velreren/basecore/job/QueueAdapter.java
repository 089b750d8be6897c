package org.velreren.basecore.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a JobQueue as a JobStorage: gives ids, hands out only jobs whose delay has passed and
 * drops a job from the queue when a consumer takes it. JobManager calls it under the storage's
 * monitor.
 */
public class QueueAdapter implements JobStorage {
    private final JobQueue queue;
    /**
     * The records in the queue, by id, for counting and for the next run time.
     */
    private final Map<Long, JobRecord> waiting = new HashMap<>();
    private long nextId = 1;

    public QueueAdapter(JobQueue queue) {
        this.queue = queue;
    }

    @Override
    public long insert(JobRecord jobRecord) {
        jobRecord.setId(nextId++);
        queue.insert(jobRecord);
        waiting.put(jobRecord.getId(), jobRecord);
        return jobRecord.getId();
    }

    /**
     * The job has finished: it leaves the storage.
     */
    @Override
    public void update(JobRecord job) {
        queue.remove(job);
        waiting.remove(job.getId());
    }

    @Override
    public long restore(JobRecord job) {
        queue.insert(job);
        waiting.put(job.getId(), job);
        return job.getId();
    }

    @Override
    public int count() {
        return queue.size();
    }

    @Override
    public int countJobs(boolean ready, Collection<String> excludedGroups) {
        long now = System.nanoTime();
        int count = 0;
        for (JobRecord record : waiting.values()) {
            if (canRun(record, ready, now) && !isExcluded(record, excludedGroups)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public JobRecord takeNextJob(boolean ready, Collection<String> excludedGroups) {
        JobRecord next = queue.nextJob(excludedGroups);
        long now = System.nanoTime();
        List<JobRecord> skipped = new ArrayList<>();
        while (next != null && !canRun(next, ready, now)) {
            queue.remove(next);
            skipped.add(next);
            next = queue.nextJob(excludedGroups);
        }
        for (JobRecord record : skipped) {
            queue.insert(record);
        }
        if (next == null) {
            return null;
        }
        queue.remove(next);
        waiting.remove(next.getId());
        return next;
    }

    @Override
    public Long nextRunTime(boolean ready) {
        Long next = null;
        for (JobRecord record : waiting.values()) {
            if ((ready || !record.isReadyRequired()) && (next == null || record.getDelayUntilNs() < next)) {
                next = record.getDelayUntilNs();
            }
        }
        return next;
    }

    @Override
    public JobRecord getJobById(long id) {
        return queue.getJobById(id);
    }

    private static boolean canRun(JobRecord record, boolean ready, long now) {
        return record.getDelayUntilNs() <= now && (ready || !record.isReadyRequired());
    }

    private static boolean isExcluded(JobRecord record, Collection<String> excludedGroups) {
        return record.getGroupId() != null && excludedGroups != null && excludedGroups.contains(record.getGroupId());
    }
}
