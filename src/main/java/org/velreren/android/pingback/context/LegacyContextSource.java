/*
 * Deprecated interface with one getter per context value: context, serial number, client, user and
 * device ids, statuses, platform, channel, app version, source tag and id. These values fill a
 * PingbackContext.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

/**
 * The older parameter source that ContextAdapter turns into a PingbackContext.
 */
@Deprecated
public interface LegacyContextSource {
    Context getContext();

    String getSerialNumber();

    String getClientId();

    String getUserId();

    String getDeviceId();

    String getDefaultStatus();

    String getStatus();

    String getPlatformId();

    String getChannel();

    String getAppVersion();

    String getSourceTag();

    String getImei();

    String getSourceId();
}
