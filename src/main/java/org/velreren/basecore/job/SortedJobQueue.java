package org.velreren.basecore.job;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * One sub-queue of a SplitJobQueue: records in the order of a comparator, found by id.
 */
class SortedJobQueue implements JobQueue {
    private final TreeSet<JobRecord> records;
    private final Map<Long, JobRecord> byId;

    SortedJobQueue(int initialCapacity, Comparator<JobRecord> comparator) {
        records = new TreeSet<>(comparator);
        byId = new HashMap<>(initialCapacity);
    }

    @Override
    public boolean insert(JobRecord record) {
        byId.put(record.getId(), record);
        return records.add(record);
    }

    @Override
    public JobRecord nextJob(Collection<String> excludeGroups) {
        for (JobRecord record : records) {
            if (record.getGroupId() == null || excludeGroups == null || !excludeGroups.contains(record.getGroupId())) {
                return record;
            }
        }
        return null;
    }

    @Override
    public boolean remove(JobRecord jobRecord) {
        JobRecord stored = byId.remove(jobRecord.getId());
        return stored != null && records.remove(stored);
    }

    @Override
    public int size() {
        return records.size();
    }

    @Override
    public JobHolder findJob(long id, Collection<String> excludeGroups) {
        JobRecord record = byId.get(id);
        if (record == null || (record.getGroupId() != null && excludeGroups != null
                && excludeGroups.contains(record.getGroupId()))) {
            return null;
        }
        return new JobHolder(record);
    }

    @Override
    public JobHolder peekJob(Collection<String> excludeGroups) {
        JobRecord record = nextJob(excludeGroups);
        return record == null ? null : new JobHolder(record);
    }

    @Override
    public JobRecord getJobById(long id) {
        return byId.get(id);
    }

    Iterable<JobRecord> records() {
        return records;
    }
}
