/*
 * Declares the values a pingback needs from its host app: the Android context, app version, serial
 * number, client, device and user ids, channel, source tag and id, status, platform and extra
 * data.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

public interface PingbackContext {

    Context getContext();

    String getAppVersion();

    String getSerialNumber();

    String getClientId();

    String getDeviceId();

    String getUserId();

    String getChannel();

    String getSourceTag();

    String getStatus();

    String getPlatformId();

    String getSourceId();

    String getExtraParams();

    String getExtraInfo();
}
