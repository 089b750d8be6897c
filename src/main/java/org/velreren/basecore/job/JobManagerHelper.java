/*
 * Keeps one JobManager for the whole process, created lazily with consumer limits derived from the
 * CPU count, and provides static entry points for adding jobs and for wrapping Runnables as
 * one-off AsyncJobs. init uses double-checked locking on the volatile instance, so only the first
 * successful call decides the configuration.
 */
package org.velreren.basecore.job;

import android.text.TextUtils;

import org.velreren.android.debuglog.DebugLog;

public class JobManagerHelper {
    private static volatile JobManager	instance;

    /**
     * Read once when the class loads. With 4 CPUs, initDefault uses a minimum of 4 consumers, and
     * buildConfig sets the maximum to 4 * 2 + 1 = 9.
     */
    private static final int	availableCpus	= Runtime.getRuntime().availableProcessors();

    public static void initDefault() {
        init(availableCpus);
    }

    /**
     * After the instance exists, later calls with a different count change nothing.
     */
    public static void init(int minConsumerCount) {
        if (instance == null) {
            synchronized (JobManagerHelper.class) {
                if (instance == null) {
                    JobManagerConfig config = buildConfig(minConsumerCount);
                    instance = new JobManager(config);
                }
            }
        }
    }

    private static JobManagerConfig buildConfig(int minConsumerCount) {
        final JobManagerConfig.JobManagerConfigBuilder builder = new JobManagerConfig.JobManagerConfigBuilder()
                        .minConsumerCount(minConsumerCount).maxConsumerCount(availableCpus * 2 + 1).loadFactor(3)
                        .consumerKeepAlive(120);
        // Debug is enabled only when DebugLog reports debug mode, and that setting also controls
        // whether JobLog writes anything.
        if (DebugLog.isDebug()) {
            builder.enableDebug();
        }
        return builder.build();
    }

    public static long addJob(JobRequest baseJob) {
        if (instance == null) {
            // Adding a job before any init creates the manager with the CPU-based defaults.
            initDefault();
        }
        String jobName = "";
        if (baseJob != null) {
            // The request's own name is kept if set, otherwise the fully qualified class name is
            // used, and the name is written back to the request.
            if (!TextUtils.isEmpty(baseJob.getJobName())) {
                jobName = baseJob.getJobName();
            }else if(baseJob.getClass()!=null){
                jobName = baseJob.getClass().getName();
            }
            baseJob.setJobName(jobName);
            return instance.addJob(baseJob);
        }
        // A null request adds nothing and returns 1.
        return 1;
    }

    public static AsyncJob newRunnableJob(Runnable runnable, String groupID) {
        if (runnable != null) {
            // Applies the defaults: priority 1, no delay and no tag.
            return newRunnableJob(runnable, 1, 0, "", groupID);
        }
        return null;
    }

    public static AsyncJob newRunnableJob(final Runnable runnable, int priority, long stallTime, String tag, String groupID) {
        if (runnable != null) {
            AsyncJob<Object, Object> task = new AsyncJob<Object, Object>(Object.class) {
                @Override
                public Object onRun(Object... objects) throws Throwable {
                    if (runnable != null) {
                        JobLog.logDebugTag("timeStamp", "name : " + runnable);
                        runnable.run();
                    }
                    return null;
                }
            };
            task.setPersistent(false);
            // The job name is set to groupID, which may be empty.
            task.setJobName(groupID);
            if (stallTime > 0) {
                task.setDelayTime(stallTime);
            }
            if (!TextUtils.isEmpty(tag)) {
                task.setJobTag(tag);
            }
            if (!TextUtils.isEmpty(groupID)) {
                task.setGroupId(groupID);
            }
            // Only priorities from 1 to 10000, or exactly Integer.MAX_VALUE, are applied. A value
            // such as 0 or 20000 leaves the job's default in place, while 500 is applied.
            boolean isValidPriority =
                            priority >= 1 && priority <= 10000
                                            || priority == Integer.MAX_VALUE;
            if (isValidPriority) {
                task.setJobPriority(priority);
            }
            // The task is returned after execute() is called, and its runnable runs inside onRun.
            task.execute();
            return task;
        }
        return null;
    }
}
