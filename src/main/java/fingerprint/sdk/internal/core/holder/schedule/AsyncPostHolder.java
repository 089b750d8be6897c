package fingerprint.sdk.internal.core.holder.schedule;

import com.velreren.security.fingerprint.wrapper.schedule.IFingerPrintAsyncPost;

/**
 * Where the fingerprint SDK posts its background work, set by FingerPrintDelegate.
 */
public final class AsyncPostHolder {
    public static volatile IFingerPrintAsyncPost instance;

    private AsyncPostHolder() {
    }
}
