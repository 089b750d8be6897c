package com.velreren.security.fingerprint.adapter;

import android.content.Context;

import com.velreren.security.fingerprint.wrapper.sp.IFingerPrintSp;

import org.velreren.basecore.sp.SharedPreferenceUtils;

/**
 * Deal with SharedPrefs for your app.
 */
public class SpAdapter implements IFingerPrintSp{

    /**
     * set the sp data for your application,such as category is null.
     */
    @Override
    public void set(Context context, String key, String value) {
        SharedPreferenceUtils.putString(context,key,value);
    }

    /**
     * set the sp data for your application
     */
    @Override
    public void set(Context context, String category, String key, String value) {
        SharedPreferenceUtils.putString(context,category,key,value);
    }

    /**
     * get the sp data for your application.
     */
    @Override
    public String get(Context context, String key , String defValue) {
        // Reads without a category, so values written through the four-argument set are not
        // visible here.
        return SharedPreferenceUtils.getString(context,key,defValue);
    }
}
