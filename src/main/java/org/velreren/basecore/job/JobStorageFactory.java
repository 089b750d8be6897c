package org.velreren.basecore.job;

import android.content.Context;

/**
 * Creates the storages of the safe and the normal queue of a JobManager.
 */
public interface JobStorageFactory {
    JobStorage createSafeQueue(Context context, Long sessionId, String queueType);

    JobStorage createNormalQueue(Context context, Long sessionId, String queueType);
}
