/*
 * Presents two JobQueues, slots S0 and S1, created by a subclass through createQueue, as a single
 * JobQueue. slotOf decides which slot a record belongs to, and insert routes by it. nextJob moves
 * heads whose slot has changed into the other queue, then returns whichever head selectComparator
 * orders first. Lookups by id search both queues, while the slot overloads of findJob and peekJob
 * target one.
 */
package org.velreren.basecore.job;

import java.util.Collection;
import java.util.Comparator;

public abstract class SplitJobQueue implements JobQueue {

    /**
     * Orders the records inside each sub-queue; selectComparator only decides between the heads of
     * the two queues.
     */
    final Comparator<JobRecord> queueComparator;
    JobQueue firstQueue;
    JobQueue secondQueue;
    final Comparator<JobRecord> selectComparator;

    public SplitJobQueue(int initialCapacity, Comparator<JobRecord> queueComparator,
                         Comparator<JobRecord> selectComparator) {
        this.queueComparator = queueComparator;
        this.selectComparator = selectComparator;
        // createQueue runs inside this constructor before subclass field initializers, so
        // implementations cannot rely on their own instance fields being set yet.
        this.firstQueue = createQueue(QueueSlot.S0, initialCapacity, queueComparator);
        this.secondQueue = createQueue(QueueSlot.S1, initialCapacity, queueComparator);

    }

    protected abstract JobQueue createQueue(QueueSlot queueSlot, int initialCapacity,
                                            Comparator<JobRecord> queueComparator);

    public abstract QueueSlot slotOf(JobRecord jobRecord);

    @Override
    public boolean insert(JobRecord record) {
        if (slotOf(record) == QueueSlot.S0) {
            return firstQueue.insert(record);
        } else {
            return secondQueue.insert(record);
        }
    }

    /**
     * On a tie, when compare returns 0, the job from the second queue is returned.
     */
    @Override
    public JobRecord nextJob(Collection<String> excludeGroups) {
        JobRecord fj;
        JobRecord sj;
        // A head whose slotOf has changed is inserted into the other queue before it is removed,
        // so it is never missing from both. The search then restarts. The loop ends once each head
        // is null or already in its proper slot.
        for (; ; ) {
            fj = firstQueue.nextJob(excludeGroups);
            if (fj != null && slotOf(fj) != QueueSlot.S0) {
                secondQueue.insert(fj);
                firstQueue.remove(fj);
                continue;
            }
            sj = secondQueue.nextJob(excludeGroups);
            if (sj != null && slotOf(sj) != QueueSlot.S1) {
                firstQueue.insert(sj);
                secondQueue.remove(sj);
                continue;
            }
            break;
        }
        //the job the select comparator orders first wins.
        return fj == null ? sj :
                (sj == null ? fj : (selectComparator.compare(fj, sj) < 0 ? fj : sj));
    }

    @Override
    public boolean remove(JobRecord jobRecord) {
        // The second queue is tried first, and the first queue is tried only if that fails, so a
        // record is removed from at most one queue.
        return secondQueue.remove(jobRecord) || firstQueue.remove(jobRecord);
    }

	@Override
    public int size() {
        // Each sub-queue's size is counted once, so the total matches the records held as long as
        // no record sits in both.
        return firstQueue.size() + secondQueue.size();
    }

    /**
     *
     * Find job in the queue of the given slot.
     *
     * @param slot the queue to search
     * @param id the job id
     * @param excludeGroups groups to skip
     */
    public JobHolder findJob(QueueSlot slot, long id, Collection<String> excludeGroups) {
        if (slot == QueueSlot.S0)
            return firstQueue.findJob(id, excludeGroups);
        else
            return secondQueue.findJob(id, excludeGroups);
    }

    /**
     *
     * Look at job from the queue of the given slot.
     *
     * @param slot the queue to look into
     * @param excludeGroups groups to skip
     * @return JobHolder
     */
    public JobHolder peekJob(QueueSlot slot, Collection<String> excludeGroups) {
        if (slot == QueueSlot.S0)
            return firstQueue.peekJob(excludeGroups);
        else
            return secondQueue.peekJob(excludeGroups);
    }

    @Override
    public JobRecord getJobById(long id) {
        // The first queue is searched first, and the second only when the first has no record with
        // that id.
        JobRecord record = firstQueue.getJobById(id);
        return record != null ? record : secondQueue.getJobById(id);
    }

    public enum QueueSlot {
        S0,
        S1
    }
}
