package com.velreren.security.fingerprint.wrapper.info;

import android.content.Context;

import com.velreren.security.fingerprint.constants.DfpServerUrlEnum;

/**
 * Device and user facts the app hands to the fingerprint SDK.
 */
public interface IFingerPrintInfo {
    String getDeviceId(Context context);

    String getAuthCookie();

    String getUserId();

    String getIqid(Context context);

    String getOaid(Context context);

    DfpServerUrlEnum getServerUrl();
}
