package fingerprint;

import android.content.Context;

import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;

/**
 * The application context and device-info adapter the fingerprint SDK works with.
 */
public final class AppContextHolder {
    public static volatile Context appContext;
    public static volatile IFingerPrintInfo deviceInfo;

    private AppContextHolder() {
    }
}
