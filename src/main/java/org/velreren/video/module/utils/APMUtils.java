/*
 * Static hook that forwards business exceptions to the IMonitor installed with setMonitor. Until
 * one is set, or after setting null, reports are silently dropped.
 */
package org.velreren.video.module.utils;

import androidx.annotation.Keep;

@Keep
public final class APMUtils {
    private APMUtils() {
    }

    private static IMonitor sMonitor;

    public static void setMonitor(IMonitor monitor) {
        sMonitor = monitor;
    }

    public static void reportBizException(Throwable throwable, String extraMsg) {
        if (sMonitor != null) {
            sMonitor.reportBizException(throwable, extraMsg);
        }
    }

    @Keep
    public interface IMonitor {
        void reportBizException(Throwable throwable, String extraMsg);
    }
}
