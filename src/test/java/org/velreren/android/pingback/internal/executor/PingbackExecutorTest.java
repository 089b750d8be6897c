/*
 * Checks that PingbackExecutor, built with one core thread, a 100 ms keep-alive and core timeout
 * allowed, lets that thread end once idle. After one task has run, the pool size must fall to zero
 * within about 3 s (60 polls of 50 ms). shutdownNow in the finally block stops the pool even if an
 * assertion fails.
 */
package org.velreren.android.pingback.internal.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PingbackExecutorTest {

    @Test
    public void idleCoreThreadEndsWhenCoreTimeoutIsAllowed() throws Exception {
        PingbackExecutor executor = new PingbackExecutor(new PingbackExecutor.Builder()
                .setCorePoolSize(1)
                .setMaxPoolSize(1)
                .setKeepAlive(100, TimeUnit.MILLISECONDS)
                .setThreadName("PbTest")
                .setAllowCoreTimeout(true)
                .setRejectedHandler(new ThreadPoolExecutor.AbortPolicy()));
        try {
            final CountDownLatch ran = new CountDownLatch(1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ran.countDown();
                }
            });
            // The latch confirms a worker thread was started before the pool size is watched
            // shrinking back.
            assertTrue(ran.await(5, TimeUnit.SECONDS));

            for (int i = 0; i < 60 && executor.getPoolSize() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, executor.getPoolSize());
        } finally {
            executor.shutdownNow();
        }
    }
}
