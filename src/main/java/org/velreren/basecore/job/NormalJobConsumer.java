package org.velreren.basecore.job;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The consumer threads of a JobManager queue. Threads are started on wake-up up to
 * minConsumerCount, and beyond it while there are fewer than one per loadFactor ready or running
 * jobs (at most maxConsumerCount); each takes jobs through
 * the callback and runs them. A thread above minConsumerCount ends after waiting consumerKeepAlive
 * seconds without a job.
 */
public class NormalJobConsumer {

    public interface ConsumerCallback {
        boolean isRunning();

        void reAddJob(JobRecord job);

        void finishJob(JobRecord job);

        JobRecord nextJob(int waitSeconds, TimeUnit waitDuration);

        int countReadyJobs();
    }

    private final ConsumerCallback callback;
    private final int minConsumerCount;
    private final int maxConsumerCount;
    private final int loadFactor;
    private final int keepAliveSeconds;
    private final String threadName;
    private final Set<Long> runningJobIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private int consumerCount;
    private int threadIndex;

    public NormalJobConsumer(JobManagerConfig config, ConsumerCallback callback) {
        this(config, callback, "JobConsumer");
    }

    protected NormalJobConsumer(JobManagerConfig config, ConsumerCallback callback, String threadName) {
        this.callback = callback;
        this.minConsumerCount = config.getMinConsumerCount();
        this.maxConsumerCount = Math.max(1, config.getMaxConsumerCount());
        this.loadFactor = Math.max(1, config.getLoadFactor());
        this.keepAliveSeconds = config.getConsumerKeepAlive();
        this.threadName = threadName;
    }

    /**
     * Starts another consumer thread while fewer than minConsumerCount run, or when the ready and
     * running jobs need one.
     */
    public void wakeUp() {
        if (!callback.isRunning()) {
            return;
        }
        int jobs = callback.countReadyJobs() + runningJobIds.size();
        synchronized (this) {
            if (consumerCount < maxConsumerCount
                    && (consumerCount < minConsumerCount || consumerCount * loadFactor < jobs)) {
                consumerCount++;
                Thread thread = new Thread(new Consumer(), threadName + "-" + (++threadIndex));
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Whether a consumer thread is running the job of the given id. Ids are unique within the
     * queue of this consumer, so the persistent flag does not narrow the lookup.
     */
    public boolean isJobRunning(long id, boolean persistent) {
        return runningJobIds.contains(id);
    }

    /**
     * Ends the calling consumer thread if there are more than minConsumerCount.
     */
    private synchronized boolean releaseIdleConsumer() {
        if (consumerCount > minConsumerCount) {
            consumerCount--;
            return true;
        }
        return false;
    }

    private synchronized void releaseConsumer() {
        consumerCount--;
    }

    private void runJob(JobRecord record) {
        runningJobIds.add(record.getId());
        try {
            JobLog.logDebug("running job %d %s", record.getId(), record.getJob().getJobName());
            record.getJob().runJob();
        } catch (Throwable t) {
            JobLog.logException(t, "job %d failed", record.getId());
        } finally {
            runningJobIds.remove(record.getId());
            callback.finishJob(record);
        }
    }

    private class Consumer implements Runnable {
        @Override
        public void run() {
            while (true) {
                JobRecord record = callback.nextJob(keepAliveSeconds, TimeUnit.SECONDS);
                if (record == null) {
                    if (releaseIdleConsumer()) {
                        return;
                    }
                    continue;
                }
                if (!callback.isRunning()) {
                    // Taken while the manager stopped: put back for resume() to wake a consumer.
                    callback.reAddJob(record);
                    releaseConsumer();
                    return;
                }
                runJob(record);
            }
        }
    }
}
