/*
 * Tests the job framework in two ways: through JobManagerHelper's static newRunnableJob, and
 * through JobManager instances and QueueAdapter storage built directly. The helper tests check
 * that work runs off the calling thread, that jobs of one group run singly and in order even when
 * one throws, and that a delay is honoured. The manager tests check tag lookup and status while a
 * job waits, the SAFE queue for persistent jobs, and that a failing onAdded does not block later
 * jobs. The storage test checks priority, group exclusion and delay when due jobs are taken.
 */
package org.velreren.basecore.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobManagerHelperTest {

    @Test
    public void runnableJobRunsOnAJobManagerThread() throws Exception {
        // The job records the thread it ran on, which must not be the test thread.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        JobManagerHelper.newRunnableJob(new Runnable() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread());
                done.countDown();
            }
        }, "FingerPrint");

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotEquals(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void jobsOfOneGroupRunOneAtATimeInOrderAndAFailureDoesNotStopTheGroup() throws Exception {
        // Four jobs in group-a each sleep 30 ms while counted as running, and maxRunning keeps the
        // peak. Job 1 throws after counting down, so all four count down only if jobs 2 and 3
        // still run after that failure.
        final CountDownLatch done = new CountDownLatch(4);
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 4; i++) {
            final int index = i;
            JobManagerHelper.newRunnableJob(new Runnable() {
                @Override
                public void run() {
                    int now = running.incrementAndGet();
                    maxRunning.set(Math.max(maxRunning.get(), now));
                    order.add(index);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                    }
                    running.decrementAndGet();
                    done.countDown();
                    if (index == 1) {
                        throw new IllegalStateException("job 1 fails");
                    }
                }
            }, "group-a");
        }

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // A peak of 1 means no two jobs overlapped, and the order 0 to 3 means they ran in the
        // order they were submitted.
        assertEquals(1, maxRunning.get());
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void delayedJobWaitsForItsDelay() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final long start = System.nanoTime();
        final AtomicReference<Long> ranAfterMs = new AtomicReference<>();
        // Elapsed time is measured with nanoTime from just before the call, and the job must start
        // no sooner than 300 ms after it.
        JobManagerHelper.newRunnableJob(new Runnable() {
            @Override
            public void run() {
                ranAfterMs.set(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                done.countDown();
            }
        }, 1, 300, "", "delayed");

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue("ran after " + ranAfterMs.get() + " ms", ranAfterMs.get() >= 300);
    }

    @Test
    public void waitingTaggedJobIsListedUntilItHasRun() throws Exception {
        // A manager of its own with one to two consumers.
        JobManager manager = new JobManager(new JobManagerConfig.JobManagerConfigBuilder()
                .minConsumerCount(1).maxConsumerCount(2).build());
        final CountDownLatch done = new CountDownLatch(1);
        AsyncJob<Object, Object> job = new AsyncJob<Object, Object>(Object.class) {
            @Override
            public Object onRun(Object... objects) {
                done.countDown();
                return null;
            }
        };
        job.setJobTag("sync");
        // The 400 ms delay keeps the job waiting. Right after addJob it must be listed under its
        // tag in the queue named "", with status WAITING_NOT_READY.
        job.setDelayTime(400);
        long id = manager.addJob(job);

        assertEquals(Collections.<Job>singletonList(job), manager.getJobsByTag("", "sync"));
        assertEquals(JobStatus.WAITING_NOT_READY, manager.getJobStatus("", id));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // the manager's thread drops the job once its run has returned
        for (long end = System.currentTimeMillis() + 5_000; manager.getJobStatus("", id) != JobStatus.UNKNOWN && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(JobStatus.UNKNOWN, manager.getJobStatus("", id));
        assertTrue(manager.getJobsByTag("", "sync").isEmpty());
    }

    @Test
    public void waitingPersistentJobIsFoundByItsTagInTheSafeQueue() {
        JobManager manager = new JobManager(new JobManagerConfig.JobManagerConfigBuilder()
                .minConsumerCount(1).maxConsumerCount(2).build());
        AsyncJob<Object, Object> job = new AsyncJob<Object, Object>(Object.class) {
            @Override
            public Object onRun(Object... objects) {
                return null;
            }
        };
        // Persistent with a 60 s delay, so the job is still waiting when it is looked up by tag in
        // QueueType.SAFE right after being added.
        job.setPersistent(true);
        job.setJobTag("upload");
        job.setDelayTime(60_000);
        manager.addJob(job);

        assertEquals(Collections.<Job>singletonList(job), manager.getJobsByTag(QueueType.SAFE, "upload"));
    }

    @Test
    public void jobWhoseOnAddedFailsDoesNotHoldUpTheNextJob() throws Exception {
        // A single consumer, which must still run the second job within 5 s after the first job's
        // onAdded threw.
        JobManager manager = new JobManager(new JobManagerConfig.JobManagerConfigBuilder()
                .minConsumerCount(1).maxConsumerCount(1).build());
        AsyncJob<Object, Object> failing = new AsyncJob<Object, Object>(Object.class) {
            @Override
            public void onAdded() {
                throw new IllegalStateException("onAdded fails");
            }

            @Override
            public Object onRun(Object... objects) {
                return null;
            }
        };
        try {
            // addJob may pass the exception on; either way the test goes on to add the next job.
            manager.addJob(failing);
        } catch (IllegalStateException expected) {
        }
        final CountDownLatch done = new CountDownLatch(1);
        manager.addJob(new AsyncJob<Object, Object>(Object.class) {
            @Override
            public Object onRun(Object... objects) {
                done.countDown();
                return null;
            }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void storageHandsOutDueJobsByPriorityAndKeepsDelayedOnes() {
        // Four records go into one memory queue: priorities 1 and 5 due now, priority 9 due now
        // but in group busy, and priority 100 delayed 60 s. A delay of Long.MIN_VALUE counts as
        // due.
        QueueAdapter storage = new QueueAdapter(new MemoryJobQueue(1L, "test"));
        long low = storage.insert(record(1, Long.MIN_VALUE, null));
        long high = storage.insert(record(5, Long.MIN_VALUE, null));
        long grouped = storage.insert(record(9, Long.MIN_VALUE, "busy"));
        long delayedUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        storage.insert(record(100, delayedUntil, null));

        List<String> busy = Collections.singletonList("busy");
        // Three due jobs are counted; the delayed one is left out.
        assertEquals(3, storage.countJobs(true, Collections.<String>emptyList()));
        // With busy excluded, takeNextJob returns priority 5, then 1, then null, since only the
        // busy-group job is still due. With no group excluded it returns that priority 9 job. The
        // priority 100 job is never handed out while not due: nextRunTime reports its time, and it
        // is the one record left.
        assertEquals(high, storage.takeNextJob(true, busy).getId());
        assertEquals(low, storage.takeNextJob(true, busy).getId());
        assertNull(storage.takeNextJob(true, busy));
        assertEquals(grouped, storage.takeNextJob(true, Collections.<String>emptyList()).getId());
        assertEquals(Long.valueOf(delayedUntil), storage.nextRunTime(true));
        assertEquals(1, storage.count());
    }

    /**
     * Wraps a no-op job with the given group in a JobRecord. The last constructor argument is
     * always Long.MIN_VALUE here.
     */
    private static JobRecord record(int priority, long delayUntilNs, String group) {
        JobRequest job = new AsyncJob<Object, Object>(Object.class) {
            @Override
            public Object onRun(Object... objects) {
                return null;
            }
        };
        job.setGroupId(group);
        return new JobRecord(priority, job, delayUntilNs, Long.MIN_VALUE);
    }
}
