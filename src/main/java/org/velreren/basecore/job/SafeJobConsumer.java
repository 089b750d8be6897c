package org.velreren.basecore.job;

/**
 * The consumer threads of the safe queue; they work like those of the normal queue.
 */
public class SafeJobConsumer extends NormalJobConsumer {

    public interface SafeConsumerCallback extends NormalJobConsumer.ConsumerCallback {
    }

    public SafeJobConsumer(JobManagerConfig config, SafeConsumerCallback callback) {
        super(config, callback, "SafeJobConsumer");
    }
}
