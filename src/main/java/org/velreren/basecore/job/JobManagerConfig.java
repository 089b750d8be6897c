/*
 * Immutable JobManager settings built by the nested builder. The constructor copies the builder's
 * values and sets both limits: the maximum consumer count is raised to at least the minimum, and a
 * null queue factory is replaced by JobManager.DefaultQueueFactory. The static debug flag is
 * shared by every config.
 */
package org.velreren.basecore.job;

/**
 * Settings of a JobManager: its consumer threads, its queue storages and its listener.
 */
public class JobManagerConfig {
    /**
     * Debug logging of JobLog; set by JobManagerConfigBuilder.enableDebug.
     */
    public static boolean debug = false;

    private final String name;
    private final int minConsumerCount;
    private final int maxConsumerCount;
    private final int loadFactor;
    private final int consumerKeepAlive;
    private final JobStorageFactory queueFactory;
    private final JobListener jobListener;

    private JobManagerConfig(JobManagerConfigBuilder builder) {
        name = builder.name;
        minConsumerCount = builder.minConsumerCount;
        // A builder with minimum 8 and maximum 5 gives a maximum of 8.
        maxConsumerCount = Math.max(builder.minConsumerCount, builder.maxConsumerCount);
        loadFactor = builder.loadFactor;
        consumerKeepAlive = builder.consumerKeepAlive;
        // Each config built without a factory gets its own DefaultQueueFactory instance.
        queueFactory = builder.queueFactory != null ? builder.queueFactory : new JobManager.DefaultQueueFactory();
        // This can stay null, since the builder never sets it.
        jobListener = builder.jobListener;
    }

    public String getName() {
        return name;
    }

    /**
     * Consumer threads kept alive while idle.
     */
    public int getMinConsumerCount() {
        return minConsumerCount;
    }

    public int getMaxConsumerCount() {
        return maxConsumerCount;
    }

    /**
     * Ready jobs per consumer thread before another thread is started.
     */
    public int getLoadFactor() {
        return loadFactor;
    }

    /**
     * Seconds an idle consumer above the minimum waits for a job before it ends.
     */
    public int getConsumerKeepAlive() {
        return consumerKeepAlive;
    }

    public JobStorageFactory getQueueFactory() {
        return queueFactory;
    }

    public JobListener getJobListener() {
        return jobListener;
    }

    public static class JobManagerConfigBuilder {
        /**
         * With no setters in the builder, name, queueFactory and jobListener always keep these
         * initial values.
         */
        private String name = "default_job_manager";
        /**
         * A minimum of 0 lets every consumer thread end once it has been idle for the keep-alive
         * time.
         */
        private int minConsumerCount = 0;
        private int maxConsumerCount = 5;
        /**
         * With one consumer running, NormalJobConsumer starts a second once ready plus running
         * jobs exceed 3, since 1 * 3 < 4.
         */
        private int loadFactor = 3;
        private int consumerKeepAlive = 15;
        private JobStorageFactory queueFactory;
        private JobListener jobListener;

        public JobManagerConfigBuilder minConsumerCount(int count) {
            minConsumerCount = count;
            return this;
        }

        public JobManagerConfigBuilder maxConsumerCount(int count) {
            maxConsumerCount = count;
            return this;
        }

        public JobManagerConfigBuilder loadFactor(int loadFactor) {
            this.loadFactor = loadFactor;
            return this;
        }

        public JobManagerConfigBuilder consumerKeepAlive(int seconds) {
            consumerKeepAlive = seconds;
            return this;
        }

        /**
         * Sets the static flag, so debug logging turns on for every config and stays on.
         */
        public JobManagerConfigBuilder enableDebug() {
            debug = true;
            return this;
        }

        /**
         * The values are copied, so later builder calls do not change a config that is already
         * built.
         */
        public JobManagerConfig build() {
            return new JobManagerConfig(this);
        }
    }
}
