package org.velreren.basecore.job;

import java.util.Collection;
import java.util.Comparator;

/**
 * Jobs kept in memory in two sub-queues: S0 holds the jobs that may run now, by record priority
 * (higher first) then id; S1 holds the delayed ones by the time they may run. A delayed job moves
 * to S0 once its time has come.
 */
public class MemoryJobQueue extends SplitJobQueue {
    private static final Comparator<JobRecord> BY_PRIORITY = new Comparator<JobRecord>() {
        @Override
        public int compare(JobRecord a, JobRecord b) {
            if (a.getPriority() != b.getPriority()) {
                return a.getPriority() > b.getPriority() ? -1 : 1;
            }
            return Long.compare(a.getId(), b.getId());
        }
    };

    private static final Comparator<JobRecord> BY_DELAY = new Comparator<JobRecord>() {
        @Override
        public int compare(JobRecord a, JobRecord b) {
            if (a.getDelayUntilNs() != b.getDelayUntilNs()) {
                return a.getDelayUntilNs() < b.getDelayUntilNs() ? -1 : 1;
            }
            return Long.compare(a.getId(), b.getId());
        }
    };

    /**
     * A job that may run now comes before a delayed one; otherwise the order of BY_PRIORITY.
     */
    private static final Comparator<JobRecord> SELECT = new Comparator<JobRecord>() {
        @Override
        public int compare(JobRecord a, JobRecord b) {
            long now = System.nanoTime();
            boolean aDue = a.getDelayUntilNs() <= now;
            boolean bDue = b.getDelayUntilNs() <= now;
            if (aDue != bDue) {
                return aDue ? -1 : 1;
            }
            return Integer.signum(BY_PRIORITY.compare(a, b));
        }
    };

    private final long sessionId;
    private final String name;

    public MemoryJobQueue(long sessionId, String name) {
        super(16, BY_PRIORITY, SELECT);
        this.sessionId = sessionId;
        this.name = name;
    }

    @Override
    protected JobQueue createQueue(QueueSlot queueSlot, int initialCapacity, Comparator<JobRecord> queueComparator) {
        return new SortedJobQueue(initialCapacity, queueSlot == QueueSlot.S0 ? queueComparator : BY_DELAY);
    }

    @Override
    public QueueSlot slotOf(JobRecord jobRecord) {
        return jobRecord.getDelayUntilNs() <= System.nanoTime() ? QueueSlot.S0 : QueueSlot.S1;
    }

    @Override
    public JobHolder findJob(long id, Collection<String> excludeGroups) {
        JobHolder holder = findJob(QueueSlot.S0, id, excludeGroups);
        return holder != null ? holder : findJob(QueueSlot.S1, id, excludeGroups);
    }

    @Override
    public JobHolder peekJob(Collection<String> excludeGroups) {
        JobRecord record = nextJob(excludeGroups);
        return record == null ? null : new JobHolder(record);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", sessionId=" + sessionId + ", size=" + size() + "}";
    }
}
