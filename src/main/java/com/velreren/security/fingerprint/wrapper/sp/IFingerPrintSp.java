package com.velreren.security.fingerprint.wrapper.sp;

import android.content.Context;

/**
 * Key-value storage for the fingerprint and its bookkeeping.
 */
public interface IFingerPrintSp {
    void set(Context context, String key, String value);

    void set(Context context, String category, String key, String value);

    String get(Context context, String key, String defValue);
}
