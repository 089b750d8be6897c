package org.velreren.android.pingback.provider;

import android.content.Context;

/**
 * Interface for providing id.
 */
public interface PingbackInfoProvider {
    /**
     * To tell if current provider supported
     * @param context The context passed from client usage
     * @return True if supported
     */
    boolean isSupported(Context context);

    /**
     * To get the identifier value
     * @param context The context passed from client usage
     * @return the spec value if supported
     */
    String getIdentifier(Context context);
}
