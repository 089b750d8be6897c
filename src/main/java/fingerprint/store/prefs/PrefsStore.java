package fingerprint.store.prefs;

import com.velreren.security.fingerprint.wrapper.sp.IFingerPrintSp;

/**
 * The key-value store the fingerprint SDK writes its cache to, set by FingerPrintDelegate.
 */
public final class PrefsStore {
    public static volatile IFingerPrintSp instance;

    private PrefsStore() {
    }
}
