/*
 * Runs two separate job pipelines, normal and safe, and each has its own storage from the config's
 * queue factory, running-group registry, tag index, add latches, consumer and single-thread
 * wake-up scheduler. addJob stores a record, indexes its tag and registers a latch, then calls the
 * listener and the job's onAdded before it releases the latch and wakes the consumers. Consumers
 * pull work through the callback objects: getNextJob or getSafeNextJob calls takeJob, which skips
 * groups that are already running, and otherwise waits on jobLock or runLock until notified, woken
 * by a scheduled task, or out of time. Finished and re-added jobs come back through removeJob and
 * restoreJob, which update storage and free the job's group. Access to each storage object is
 * guarded by that object's own monitor.
 */
package org.velreren.basecore.job;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.velreren.basecore.job.queue.PersistentJobQueue;

/**
 * JobManager 类
 */
public class JobManager {
    /**
     * Waited on by getNextJob; notified by notifyNormalConsumer.
     */
    private final Object						jobLock			= new Object();
    /**
     * Held across reading the running groups, taking a job and marking its group, so two normal
     * consumers cannot both take jobs from the same group in between.
     */
    private final Object						normalQueueLock	= new Object();
    /**
     * Waited on by getSafeNextJob; notified by notifySafeConsumer.
     */
    private final Object						runLock			= new Object();
    /**
     * Plays the same role as normalQueueLock for the safe queue.
     */
    private final Object						safeQueueLock	= new Object();
    /**
     * Scheduled on safeExecutor by scheduleWakeup so that a delayed safe job wakes its consumers
     * once its run time arrives.
     */
    private final Runnable						safeQueueTask	= new Runnable() {
            @Override
            public void run() {
                notifySafeConsumer();
            }
        };
    /**
     * The normal-queue counterpart of safeQueueTask; scheduleWakeup runs it on timeExecutor.
     */
    private final Runnable						normalQueueTask	= new Runnable() {
            @Override
            public void run() {
                notifyNormalConsumer();
            }
        };
    /**
     * Handed to NormalJobConsumer. nextJob and countReadyJobs always target the normal queue,
     * while reAddJob and finishJob pick the queue from the job's own queue type.
     */
    private final NormalJobConsumer.ConsumerCallback	normalCallback	= new NormalJobConsumer.ConsumerCallback() {
            @Override
            public boolean isRunning() {
                return running;
            }
            @Override
            public void reAddJob(JobRecord job) {
                restoreJob(job);
            }
            @Override
            public void finishJob(JobRecord job) {
                removeJob(job);
            }
            @Override
            public JobRecord nextJob(int waitSeconds, TimeUnit waitDuration) {
                return getNextJob(waitSeconds, waitDuration);
            }
            @Override
            public int countReadyJobs() {
                return countJobs(QueueType.NORMAL, isReady());
            }
        };
    /**
     * Handed to SafeJobConsumer. nextJob and countReadyJobs target the safe queue, while reAddJob
     * and finishJob again route by the job's own queue type.
     */
    private final SafeJobConsumer.SafeConsumerCallback	safeCallback	= new SafeJobConsumer.SafeConsumerCallback() {
            @Override
            public boolean isRunning() {
                return running;
            }
            @Override
            public void reAddJob(JobRecord job) {
                restoreJob(job);
            }
            @Override
            public void finishJob(JobRecord job) {
                removeJob(job);
            }
            @Override
            public JobRecord nextJob(int waitSeconds, TimeUnit waitDuration) {
                return getSafeNextJob(waitSeconds, waitDuration);
            }
            @Override
            public int countReadyJobs() {
                return countJobs(QueueType.SAFE, isReady());
            }
        };
    /**
     * Whether the consumers may take jobs.
     */
    private boolean						running			= true;
    /**
     * Groups that currently have a job taken from the normal queue. takeJob adds to it, and
     * removeJob and restoreJob remove from it. It is passed to the storage as the excluded groups.
     */
    private final TagRegistry					normalTags		= new TagRegistry();
    /**
     * Taken from System.nanoTime at construction, passed to both storage factories and printed by
     * toString.
     */
    private final long							sessionId		= System.nanoTime();
    private final JobStorage					normalQueue;
    /**
     * Maps a job id to a one-count latch that exists from insert until the end of the job's
     * onAdded. takeJob blocks on it so no consumer gets a job whose onAdded is still running.
     */
    private final ConcurrentHashMap<Long, CountDownLatch> normalAddLatches;
    /**
     * Maps a tag to the ids of the normal jobs added with it. insertJob appends under the
     * normalQueue monitor, and only removeTag deletes entries.
     */
    private final ConcurrentHashMap<String, List<Long>>	normalTagJobs;
    private final JobListener					jobListener;
    private final NormalJobConsumer				normalConsumer;
    private TagRegistry							safeTags;
    private final JobStorage					safeQueue;
    private ConcurrentHashMap<Long, CountDownLatch> safeAddLatches;
    private final ConcurrentHashMap<String, List<Long>>	safeTagJobs;
    private SafeJobConsumer						safeConsumer;
    /**
     * Thread id of the main thread. It stays 0 until the first job without a delay is added on the
     * main looper, and adjustPriorityForThread reads that thread's priority.
     */
    private int									uiThreadId;
    /**
     * A single thread that runs normalQueueTask after the delays computed by computeDelay.
     */
    private final ScheduledExecutorService		timeExecutor;
    /**
     * The safe-queue counterpart of timeExecutor.
     */
    private final ScheduledExecutorService		safeExecutor;

    public JobManager(JobManagerConfig config) {
        // Both factories get a null Context and the config name. When the config supplies
        // DefaultQueueFactory, the normal storage is in memory and the safe storage wraps a
        // PersistentJobQueue.
        normalQueue = config.getQueueFactory().createNormalQueue(null, sessionId,
                        config.getName());
        normalAddLatches = new ConcurrentHashMap<>();
        normalTagJobs = new ConcurrentHashMap<>();
        jobListener = config.getJobListener();
        normalConsumer = new NormalJobConsumer(config, normalCallback);
        safeTags = new TagRegistry();
        safeQueue = config.getQueueFactory().createSafeQueue(
                        null, sessionId, config.getName());
        safeAddLatches = new ConcurrentHashMap<>();
        safeTagJobs = new ConcurrentHashMap<>();
        safeConsumer = new SafeJobConsumer(config, safeCallback);
        this.timeExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "JobManager-TimeExcutor");
            }
        });
        this.safeExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "JobManager-SafeExcutor");
            }
        });
        // Because running starts as true, this call returns at its first check and wakes no one.
        resume();
    }

    /**
     * Acts only when running is false: it sets the flag and then wakes both consumers so that
     * their waiting loops try takeJob again.
     */
    public void resume() {
        if (running) {
            return;
        }
        running = true;
        notifyNormalConsumer();
        notifySafeConsumer();
    }

    /**
     * Number of jobs in the normal queue storage.
     * @return job count.
     */
    public int count() {
        int count = 0;
        // Only the normal storage is counted; safe jobs are not included in this total.
        synchronized (normalQueue) {
            count += normalQueue.count();
        }
        return count;
    }

    /**
     * Counts the jobs of the given queue.
     * @param queueType the queue to count in
     * @param ready the readiness passed on to the storage
     * @return the job count
     */
    private int countJobs(String queueType, boolean ready) {
        int jobs = 0;
        // Any queue type other than SAFE, including null or an empty string, counts the normal
        // queue. The running groups are passed as the excluded groups.
        if (QueueType.SAFE
                        .equals(queueType)) {
            synchronized (safeQueue) {
                jobs += safeQueue.countJobs(ready, safeTags.getGroups());
            }
        }
        else {
            synchronized (normalQueue) {
                jobs += normalQueue.countJobs(ready, normalTags.getGroups());
            }
        }
        return jobs;
    }

    public long addJob(JobRequest job) {
        // The priority and the delay come from the request, and the returned value is the id that
        // the storage assigned in insertJob.
        return insertJob(job.getJobPriority(), job.getDelayTime(), job);
    }

    private void registerAddLatch(ConcurrentHashMap<Long, CountDownLatch> latchMap, long id) {
        // A second registration for the same id replaces the earlier latch in the map.
        latchMap.put(id, new CountDownLatch(1));
    }

    private void awaitAddLatch(ConcurrentHashMap<Long, CountDownLatch> latchMap, long id) {
        CountDownLatch latch = latchMap.get(id);
        // If there is no latch, onAdded has already finished and the latch was removed, or none
        // was ever registered, so the job can be returned without waiting.
        if (latch == null) {
            return;
        }
        try {
            latch.await();
        }
        catch (InterruptedException e) {
            JobLog.logException(e, "could not wait for onAdded lock");
            Thread.currentThread().interrupt();
        }
    }

    private void releaseAddLatch(ConcurrentHashMap<Long, CountDownLatch> latchMap, long id) {
        CountDownLatch latch = latchMap.get(id);
        if (latch != null) {
            // The latch is counted down before it is removed, so threads already blocked in await
            // wake up, and later callers find no entry and go on at once.
            latch.countDown();
        }
        latchMap.remove(id);
    }

    /**
     * Finds the time in ms that should be waited until the next job of the given queue can run.
     * If that time lies in the future, a wake-up is scheduled for it; if it is already reached,
     * the consumers of the queue are notified.
     *
     * @param queueType jobs in the given queue type
     * @param isReady   Consumer can provide `isReady` value so that we don't re-fetch it.
     * @return 0 if a job is available now, {@link Long#MAX_VALUE} if no run time is known,
     *         otherwise the time in ms to wait before running the next job.
     */
    private long computeDelay(String queueType, Boolean isReady) {
        // Null means the caller has no readiness value; isReady() is then used, and it always
        // returns true.
        if (isReady == null) {
            isReady = isReady();
        }
        if (QueueType.SAFE.equals(queueType)) {
            Long nextRun;
            synchronized (safeQueue) {
                nextRun = safeQueue.nextRunTime(isReady);
            }
            // A run time at or before now means a job is due: both kinds of waiter are woken and 0
            // is returned, with no wake-up scheduled.
            if (nextRun != null && nextRun <= System.nanoTime()) {
                notifySafeConsumer();
                return 0L;
            }
            // The storage reports no run time, for example when it has no matching job, so the
            // caller treats the wait as unbounded.
            if (nextRun == null) {
                return Long.MAX_VALUE;
            }
            else if (nextRun < System.nanoTime()) {
                notifySafeConsumer();
                return 0;
            }
            // The remaining nanoseconds are converted to milliseconds and rounded up, so the
            // wake-up never fires early. For example, 2,500,001 ns gives 2.500001 ms, which
            // becomes 3 ms. Each call schedules another one-shot task, and earlier tasks are not
            // cancelled.
            long diff = (long)Math.ceil((nextRun - System.nanoTime()) / 1000000D);
            scheduleWakeup(queueType, diff);
            return diff;
        }
        // Every queue type other than SAFE is handled here against the normal storage.
        Long nextRun;
        synchronized (normalQueue) {
            nextRun = normalQueue.nextRunTime(isReady);
        }
        if (nextRun != null && nextRun <= System.nanoTime()) {
            notifyNormalConsumer();
            return 0L;
        }
        if (nextRun == null) {
            return Long.MAX_VALUE;
        }
        else if (nextRun < System.nanoTime()) {
            notifyNormalConsumer();
            return 0;
        }

        long diff = (long)Math.ceil((nextRun - System.nanoTime()) / 1000000D);
        scheduleWakeup(queueType, diff);
        return diff;
    }

    private void notifyNormalConsumer() {
        // Wakes both kinds of waiter: threads blocked in getNextJob on jobLock, and the consumer
        // itself through wakeUp.
        synchronized (jobLock) {
            jobLock.notifyAll();
        }
        normalConsumer.wakeUp();
    }

    private void notifySafeConsumer() {
        synchronized (runLock) {
            runLock.notifyAll();
        }
        safeConsumer.wakeUp();
    }

    /**
     * Schedules a wake up for the next unmatched job.
     * @param queueType the type of queue
     *
     * @param delay     time in ms
     */
    private void scheduleWakeup(String queueType, long delay) {
        // Non-SAFE types, including the empty string, are scheduled on timeExecutor.
        if (QueueType.SAFE
                        .equals(queueType)) {
            safeExecutor.schedule(safeQueueTask, delay, TimeUnit.MILLISECONDS);
        }
        else {
            timeExecutor.schedule(normalQueueTask, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Called by consumers to request a job. Takes the next job of the queue, marks its group
     * as running and waits until the job's insertion has completed.
     * <p>
     * @param queueType the queue type of job
     * @return an available job or null if no job could be taken
     */
    private JobRecord takeJob(String queueType) {
        // Readiness is read once before any lock is taken, and the same value is used for the
        // take.
        final boolean isReady = isReady();
        final JobRecord next;
        if (QueueType.SAFE
                        .equals(queueType)) {
            // The lock order is safeQueueLock and then the safeQueue monitor. With the group
            // registered before the lock is released, the next taker already sees that group as
            // running.
            synchronized (safeQueueLock) {
                final Collection<String> runningTags = safeTags.getGroups();
                synchronized (safeQueue) {
                    // find a job outside the running groups
                    next = safeQueue.takeNextJob(isReady, runningTags);
                }
                if (next == null) {
                    return null;
                }
                // Jobs without a group id are not registered, so any number of jobs without a
                // group can run at the same time.
                if (!TextUtils.isEmpty(next.getGroupId())) {
                    safeTags.addGroup(next.getGroupId());
                }
            }
            // The wait happens after safeQueueLock is released, so other safe takers are not
            // blocked while this job's onAdded is still running in insertJob.
            awaitAddLatch(safeAddLatches, next.getId());
        }
        else {
            // The same atomic take-and-mark steps as the safe branch, under normalQueueLock and
            // then the normalQueue monitor.
            synchronized (normalQueueLock) {
                final Collection<String> runningTags = normalTags.getGroups();
                synchronized (normalQueue) {
                    // find a job outside the running groups
                    next = normalQueue.takeNextJob(isReady, runningTags);
                }
                if (next == null) {
                    return null;
                }
                if (!TextUtils.isEmpty(next.getGroupId())) {
                    normalTags.addGroup(next.getGroupId());
                }
            }
            // Blocks until insertJob releases this job's latch after onAdded, or returns at once
            // if that has already happened.
            awaitAddLatch(normalAddLatches, next.getId());
        }
        return next;
    }

    /**
     * Restores into the storage of the job's queue type; freeing the group lets the next job of
     * that group be taken.
     */
    private void restoreJob(JobRecord job) {
        // The queue is chosen from job.baseJob's queue type, and any type other than SAFE goes to
        // the normal storage.
        JobLog.logDebug("re-adding job %s", job.getId());
        if (QueueType.SAFE.equals(job.baseJob.getQueueType())) {
            synchronized (safeQueue) {
                // The job goes back into storage before its group is freed, so a taker that sees
                // the group as free also finds this job available again.
                safeQueue.restore(job);
            }
            if (!TextUtils.isEmpty(job.getGroupId())) {
                safeTags.removeGroup(job.getGroupId());
            }
            return;
        }
        synchronized (normalQueue) {
            normalQueue.restore(job);
        }
        if (!TextUtils.isEmpty(job.getGroupId())) {
            normalTags.removeGroup(job.getGroupId());
        }
    }

    /**
     * Query for status of a job
     *
     * @param id the job id
     * @return one of JobStatus.RUNNING, JobStatus.UNKNOWN, JobStatus.WAITING_NOT_READY, JobStatus.WAITING_READY
     */
    @SuppressWarnings("WeakerAccess")
    public JobStatus getJobStatus(String queueType, long id) {
        if (QueueType.SAFE
                        .equals(queueType)) {
            // The consumer is asked first, so a job that is running is reported as RUNNING
            // whatever the storage holds.
            if (safeConsumer.isJobRunning(id, false)) {
                return JobStatus.RUNNING;
            }
            JobRecord job;
            synchronized (safeQueue) {
                job = safeQueue.getJobById(id);
            }
            // A job that is not running and not in storage, such as an unknown id, is reported as
            // UNKNOWN.
            if (job == null) {
                return JobStatus.UNKNOWN;
            }
            final boolean ready = isReady();
            // isReady() always returns true, so in practice only the delay check below can yield
            // WAITING_NOT_READY.
            if (job.isReadyRequired() && !ready) {
                return JobStatus.WAITING_NOT_READY;
            }
            // Jobs added without a delay store Long.MIN_VALUE here, which is never greater than
            // nanoTime, so they report WAITING_READY. A job added with a 500 ms delay reports
            // WAITING_NOT_READY until those 500 ms have passed.
            if (job.getDelayUntilNs() > System.nanoTime()) {
                return JobStatus.WAITING_NOT_READY;
            }
        }
        else {
            if (normalConsumer.isJobRunning(id, false)) {
                return JobStatus.RUNNING;
            }
            JobRecord job;
            synchronized (normalQueue) {
                job = normalQueue.getJobById(id);
            }
            if (job == null) {
                return JobStatus.UNKNOWN;
            }
            final boolean ready = isReady();
            if (job.isReadyRequired() && !ready) {
                return JobStatus.WAITING_NOT_READY;
            }
            if (job.getDelayUntilNs() > System.nanoTime()) {
                return JobStatus.WAITING_NOT_READY;
            }
        }
        return JobStatus.WAITING_READY;
    }

    /**
     * Returns the waiting jobs of the given queue that carry the given tag.
     *
     * @param jobTag the tag the jobs were added with
     * @return the waiting jobs with this tag
     */
    @SuppressWarnings("WeakerAccess")
    public List<Job> getJobsByTag(String queueType, String jobTag) {
        List<Job> jobList = new ArrayList<>();
        // Running jobs are tracked only for the normal queue. They keep a tag alive even though
        // they are not returned in the list.
        boolean jobRunning = false;
        if (QueueType.SAFE
                        .equals(queueType)) {
            // A null or empty tag, or one that was never indexed, gives an empty list.
            if (!TextUtils.isEmpty(jobTag) && safeTagJobs.containsKey(jobTag)) {
                List<Long> ids = safeTagJobs.get(jobTag);
                if (ids != null) {
                    synchronized (safeQueue) {
                        for (Long id : ids) {
                            // The safeQueue monitor is already held here; getJobStatus takes it
                            // again, which Java monitors allow because they are re-entrant.
                            JobStatus jobStatus = getJobStatus(queueType, id);
                            if (jobStatus == JobStatus.WAITING_NOT_READY
                                            || jobStatus == JobStatus.WAITING_READY) {
                                JobRecord jobRecord = safeQueue.getJobById(id);
                                if (jobRecord != null && jobRecord.getJob() != null) {
                                    jobList.add(jobRecord.getJob());
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            if (!TextUtils.isEmpty(jobTag) && normalTagJobs.containsKey(jobTag)) {
                List<Long> ids = normalTagJobs.get(jobTag);
                if (ids != null) {
                    synchronized (normalQueue) {
                        for (Long id : ids) {
                            // Passing an empty queue type selects the normal branch of
                            // getJobStatus, because only SAFE is compared.
                            JobStatus jobStatus = getJobStatus("", id);
                            if (jobStatus == JobStatus.RUNNING) {
                                jobRunning = true;
                            }
                            if (jobStatus == JobStatus.WAITING_NOT_READY
                                            || jobStatus == JobStatus.WAITING_READY) {
                                JobRecord jobRecord = normalQueue.getJobById(id);
                                if (jobRecord != null && jobRecord.getJob() != null) {
                                    jobList.add(jobRecord.getJob());
                                }
                            }
                        }
                    }
                }
            }
        }
        // A normal tag with no waiting or running jobs is dropped from normalTagJobs; toString
        // relies on this as a side effect.
        if (jobList.isEmpty() && !jobRunning && !QueueType.SAFE.equals(queueType)) {
            // For a null, empty or unindexed tag, removeTag does nothing, so only a normal tag
            // whose jobs have all left storage without running is dropped.
            removeTag(jobTag);
        }
        return jobList;
    }

    private void removeJob(JobRecord job) {
        // A null job is ignored, so nothing is updated and no group is freed.
        if (job == null) {
            return;
        }
        if (QueueType.SAFE
                        .equals(job.baseJob.getQueueType())) {
            synchronized (safeQueue) {
                // A finished job is passed to update rather than removed here. What update does
                // with it is up to the storage implementation, and the group is freed afterwards.
                safeQueue.update(job);
            }
            if (!TextUtils.isEmpty(job.getGroupId())) {
                safeTags.removeGroup(job.getGroupId());
            }
        }
        else {
            synchronized (normalQueue) {
                normalQueue.update(job);
            }
            if (!TextUtils.isEmpty(job.getGroupId())) {
                normalTags.removeGroup(job.getGroupId());
            }
        }
    }

    /**
     * Inserts the job into the storage of its queue type, registers its tag
     * and wakes the consumers of that queue.
     */
    private long insertJob(int priority, long delayInMs, final Job job) {
        // This sets the job's own priority level, which is separate from the priority argument
        // stored in the JobRecord below.
        assignPriority(job, delayInMs);
        // The delay becomes an absolute nanoTime deadline: 250 ms gives now plus 250,000,000 ns. A
        // zero or negative delay stores Long.MIN_VALUE, which counts as already due.
        final JobRecord jobRecord = new JobRecord(priority, job,
                        delayInMs > 0 ? System.nanoTime() + 1000000L * delayInMs : Long.MIN_VALUE, Long.MIN_VALUE);
        if (JobLog.isDebugEnabled()) {
            JobLog.logDebugTag("JobManager", "[add Job]:" + job);
        }
        long id = 0;
        if (QueueType.SAFE
                        .equals(job.getQueueType())) {
            synchronized (safeQueue) {
                JobLog.logDebugTag("JobManager", "NON_PERSISTENT_SAFE_QUEUE addJob");
                // The id is assigned, the tag indexed and the latch registered inside one monitor
                // block. Since takeJob also takes jobs under this monitor, any taker that gets
                // this job finds its latch.
                id = safeQueue.insert(jobRecord);
                JobLog.logDebugTag("JobManager", "NON_PERSISTENT_SAFE_QUEUE addJob nonPersistentSafeJobQueue.insert()");
                job.jobId = id;
                if (!TextUtils.isEmpty(job.jobTag)) {
                    indexTag(safeTagJobs, job.jobTag, id);
                }
                this.registerAddLatch(safeAddLatches, id);
                JobLog.logDebugTag("JobManager", "NON_PERSISTENT_SAFE_QUEUE addJob addOnAddedLock");
            }
            if (JobLog.isDebugEnabled()) {
                JobLog.logDebug(
                                "NON_PERSISTENT_SAFE_QUEUE"
                                                + "  added job id: %d class: %s priority: %d delay: %d group : %s persistent: %s ",
                                id, job.getClass().getSimpleName(), priority, delayInMs, job.getGroupId(), job.isPersistent());
            }
            // The listener and onAdded run outside the storage monitor. Consumers can already take
            // the job, but they wait on the latch until onAdded returns.
            final JobListener listener = this.jobListener;
            if (listener != null) {
                listener.onJobAdded(job);
            }
            try {
                jobRecord.getJob().onAdded();
            }
            finally {
                synchronized (safeQueue) {
                    this.releaseAddLatch(safeAddLatches, id);
                }
            }
            // Consumers are woken only after the latch is released, so a woken consumer can return
            // the job without waiting.
            notifySafeConsumer();
        }
        else {
            synchronized (normalQueue) {
                id = normalQueue.insert(jobRecord);
                job.jobId = id;
                if (!TextUtils.isEmpty(job.jobTag)) {
                    // This overload writes to normalTagJobs.
                    indexTag(job.jobTag, id);
                }
                this.registerAddLatch(normalAddLatches, id);
            }
            if (JobLog.isDebugEnabled()) {
                JobLog.logDebug("added job id: %d class: %s "
                                + "priority: %d delay: %d group : %s persistent: %s ,basejob.priority= %s", id, job.getJobName(), priority,
                                delayInMs, job.getGroupId(), job.isPersistent(), job.getPriority());
            }
            final JobListener listener = this.jobListener;
            if (listener != null) {
                listener.onJobAdded(job);
            }
            try {
                jobRecord.getJob().onAdded();
            }
            finally {
                synchronized (normalQueue) {
                    this.releaseAddLatch(normalAddLatches, id);
                }
            }
            // Wakes normal waiters and the normal consumer once the job is fully added.
            notifyNormalConsumer();
        }
        return id;
    }

    /**
     * If the job has a delay, it gets priority level 10. Otherwise the level follows the priority
     * of the UI thread, whose id is recorded on the first call made on the main looper.
     *
     * @param job       the job stored by JobManager
     * @param delayInMs delay of the job in ms
     */
    private void assignPriority(Job job, long delayInMs) {
        // A job with a positive delay always gets level 10, whatever thread adds it.
        if (delayInMs > 0) {
            job.setPriority(10);
            return;
        }
        // Until the main thread id is known, only a call made on the main looper records it. A
        // first call from a background thread leaves the job's priority unchanged.
        if (this.uiThreadId == 0) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.uiThreadId = Process.myTid();
                adjustPriorityForThread(job);
            }
        }
        else {
            adjustPriorityForThread(job);
        }
    }

    private void adjustPriorityForThread(Job job) {
        // Reads the main thread's current Linux priority, where lower values are favoured. The
        // mapping is 0 or more gives 9, -1 to -2 gives 6, -3 to -4 gives 4, and -5 or less gives
        // 1. For example, a main thread at -2 yields level 6.
        final int priority = Process.getThreadPriority(this.uiThreadId);
        if (priority >= 0) {
            job.setPriority(9);
        }
        else if (priority >= -2) {
            job.setPriority(6);
        }
        else if (priority >= -4) {
            job.setPriority(4);
        }
        else {
            job.setPriority(1);
        }
    }

    private void indexTag(String tag, Long jobId) {
        indexTag(normalTagJobs, tag, jobId);
    }

    private void indexTag(ConcurrentHashMap<String, List<Long>> tagJobs, String tag, Long jobId) {
        // A null or empty tag, or a null id, leaves the index unchanged.
        if (TextUtils.isEmpty(tag) || jobId == null) {
            return;
        }
        // The lookup and the put are separate steps, and the list is a plain ArrayList. insertJob
        // calls this while it holds the matching queue's monitor.
        List<Long> currentJobs = tagJobs.get(tag);
        if (currentJobs == null) {
            currentJobs = new ArrayList<>();
            currentJobs.add(jobId);
            tagJobs.put(tag, currentJobs);
        }
        else {
            currentJobs.add(jobId);
        }
    }

    private void removeTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            // Uses the normalQueue monitor and touches only normalTagJobs. No path in this class
            // removes entries from safeTagJobs.
            synchronized (normalQueue) {
                if (normalTagJobs.containsKey(tag)) {
                    normalTagJobs.remove(tag);
                }
            }
        }
    }

    private JobRecord getNextJob(int waitSeconds, TimeUnit timeUnit) {
        // The first attempt does not wait, so a job that is ready now is returned at once.
        JobRecord nextJob = this.takeJob(QueueType.NORMAL);
        if (nextJob != null) {
            return nextJob;
        }
        // if we are here, it means there are no jobs we can run
        final long now = System.nanoTime();
        // waitSeconds is read in the given unit. For example, (3, SECONDS) allows waiting for
        // about 3,000,000,000 ns from now.
        final long deadline = now + timeUnit.toNanos(waitSeconds);
        // Computed once before the loop and not refreshed. It may also notify the consumers or
        // schedule a wake-up for the next delayed job.
        final long delay = this.computeDelay(QueueType.NORMAL, null);
        while (nextJob == null && deadline > System.nanoTime()) {
            // While running is false, no take is attempted, but the loop still waits until the
            // deadline.
            if (running) {
                nextJob = this.takeJob(QueueType.NORMAL);
            }
            else {
                nextJob = null;
            }
            if (nextJob != null) {
                break;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }

            // Each pass waits for the smaller of the job delay and the remaining time, and never
            // more than 500 ms. For example, with a delay of 1200 ms and 3 s left, waitMs is 1200
            // and the wait is 500 ms. With Long.MAX_VALUE as the delay, waitMs is the remaining
            // time.
            long waitMs = Math.min(delay, TimeUnit.NANOSECONDS.toMillis(remaining));
            // A waitMs below 1 means the delay was 0 or less than a millisecond is left. The loop
            // then waits the full 500 ms unless it is notified first.
            if (waitMs < 1) {
                // no delayed nextJob, so we should just wait
                synchronized (jobLock) {
                    try {
                        jobLock.wait(500);
                    }
                    catch (InterruptedException e) {
                        JobLog.logException(e, "exception while waiting for a new job.");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            else {
                synchronized (jobLock) {
                    try {
                        jobLock.wait(Math.min(500, waitMs));
                    }
                    catch (InterruptedException e) {
                        JobLog.logException(e, "exception while waiting for a new job.");
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return nextJob;
    }

    public static class DefaultQueueFactory implements JobStorageFactory {
        /**
         * Logs through logError, so this line appears only when debug is enabled.
         */
        public DefaultQueueFactory() {
            JobLog.logError("DefaultQueueFactory inited");
        }

        @Override
        public JobStorage createSafeQueue(Context context, Long sessionId, String queueType) {
            // The Context is not used. The sessionId and the queueType argument, which JobManager
            // fills with the config name, go straight to the queue.
            return new QueueAdapter(new PersistentJobQueue(sessionId, queueType));
        }

        @Override
        public JobStorage createNormalQueue(Context context, Long sessionId, String queueType) {
            return new QueueAdapter(new MemoryJobQueue(sessionId, queueType));
        }
    }

    /**
     * Same take-and-wait scheme as getNextJob, for the safe queue; it waits on runLock.
     */
    private JobRecord getSafeNextJob(int waitSeconds, TimeUnit timeUnit) {
        JobRecord nextJob = this.takeJob(QueueType.SAFE);
        if (nextJob != null) {
            return nextJob;
        }
        // if we are here, it means there are no jobs we can run
        final long now = System.nanoTime();
        final long deadline = now + timeUnit.toNanos(waitSeconds);
        final long delay = this.computeDelay(QueueType.SAFE, null);
        // running is checked on every pass, and a notify on runLock from notifySafeConsumer ends
        // the current wait early.
        while (nextJob == null && deadline > System.nanoTime()) {
            if (running) {
                nextJob = this.takeJob(QueueType.SAFE);
            }
            else {
                nextJob = null;
            }
            if (nextJob != null) {
                break;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }

            // This uses the same bound as the normal loop: the smaller of the safe delay and the
            // remaining time, with each wait capped at 500 ms.
            long waitMs = Math.min(delay, TimeUnit.NANOSECONDS.toMillis(remaining));
            if (waitMs < 1) {
                // no delayed nextJob, so we should just wait
                synchronized (runLock) {
                    try {
                        runLock.wait(500);
                    }
                    catch (InterruptedException e) {
                        JobLog.logException(e, "exception while waiting for a new job.");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            else {
                synchronized (runLock) {
                    try {
                        runLock.wait(Math.min(500, waitMs));
                    }
                    catch (InterruptedException e) {
                        JobLog.logException(e, "exception while waiting for a new job.");
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return nextJob;
    }

    @Override
    public String toString() {
        // Builds a text dump of the session, running flag, UI thread id, normal job count, waiting
        // jobs per tag for both queues, and the log ring buffer.
        StringBuilder builder = new StringBuilder();
        builder.append("sessionId:");
        builder.append(sessionId);
        builder.append("\n");
        builder.append("running:");
        builder.append(running);
        builder.append("\n");
        builder.append("uiThreadTid:");
        builder.append(uiThreadId);
        builder.append("\n");
        builder.append("count:");
        // count() covers only the normal storage.
        builder.append(count());
        builder.append("\n\n");
        StringBuilder jobTagMapForQueryStatus = new StringBuilder();
        jobTagMapForQueryStatus.append("[jobTagMapForQueryStatus]:\n");
        if (normalTagJobs != null) {
            Set<String> keys = normalTagJobs.keySet();
            // ConcurrentHashMap key sets are weakly consistent, so getJobsByTag can remove keys
            // during this iteration without a ConcurrentModificationException.
            for (String key : keys) {
                // The empty queue type selects the normal queue. That call also drops tags that
                // have nothing waiting or running, so building this string changes normalTagJobs.
                List<Job> jobs = getJobsByTag("", key);
                if (!jobs.isEmpty()) {
                    jobTagMapForQueryStatus.append("tag:");
                    jobTagMapForQueryStatus.append(key);
                    jobTagMapForQueryStatus.append("\n");
                    jobTagMapForQueryStatus.append(jobs);
                    jobTagMapForQueryStatus.append("\n");
                }
            }
        }
        StringBuilder safeJobTagMapForQueryStatus = new StringBuilder();
        safeJobTagMapForQueryStatus.append("[safeJobTagMapForQueryStatus]:\n");
        if (safeTagJobs != null) {
            Set<String> keys = safeTagJobs.keySet();
            for (String key : keys) {
                // Safe tags are only read here and never dropped; a tag with no waiting jobs is
                // simply left out of the output.
                List<Job> jobs = getJobsByTag(QueueType.SAFE, key);
                if (!jobs.isEmpty()) {
                    safeJobTagMapForQueryStatus.append("tag:");
                    safeJobTagMapForQueryStatus.append(key);
                    safeJobTagMapForQueryStatus.append(" ");
                    safeJobTagMapForQueryStatus.append(jobs);
                    safeJobTagMapForQueryStatus.append("\n");
                }
            }
        }
        builder.append(jobTagMapForQueryStatus);
        builder.append("\n\n");
        builder.append(safeJobTagMapForQueryStatus);
        builder.append("\n\n");
        // Appended through the buffer's own toString, and only filled when debug logging is on.
        builder.append(JobLog.logBuffer);
        return builder.toString();
    }

    // jobs are always treated as ready
    private boolean isReady() {
        // Every readiness value passed to storage sees true, and the isReadyRequired checks never
        // apply, so WAITING_NOT_READY results only from a future delay.
        return true;
    }
}
