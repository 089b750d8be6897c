/*
 * Hands the fingerprint SDK's background work to the app's job manager, queuing each runnable as a
 * job tagged "FingerPrint".
 */
package com.velreren.security.fingerprint.adapter;

import com.velreren.security.fingerprint.wrapper.schedule.IFingerPrintAsyncPost;

import org.velreren.basecore.job.JobManagerHelper;

public class AsyncPostAdapter implements IFingerPrintAsyncPost {

    /**
     * Queue your runnable asynchronous.
     */
    @Override
    public void asyncPostRunnable(Runnable runnable) {
        JobManagerHelper.newRunnableJob(runnable,"FingerPrint");
    }
}
