/*
 * Supplies the fingerprint SDK with device and user identifiers from QyContext and the passport
 * module, plus a fixed server choice. Each getter reads its source at call time; nothing is cached
 * here.
 */
package com.velreren.security.fingerprint.adapter;

import android.content.Context;

import com.velreren.security.fingerprint.constants.DfpServerUrlEnum;
import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;

import org.velreren.context.QyContext;
import org.velreren.video.module.info.ModuleInfo;
import org.velreren.video.module.v2.ModuleManager;

public class DeviceInfoAdapter implements IFingerPrintInfo {
    /**
     * get device id.
     */
    @Override
    public String getDeviceId(Context context) {
        return QyContext.getDeviceId();
    }

    /**
     * get Auth cookie from passport information.
     */
    @Override
    public String getAuthCookie() {
        // The cookie is the passport module's getName value, and getUserId returns its getVersion
        // value. Both are looked up through ModuleManager by the name "passport" on every call.
        return getPassportModule().getName();
    }

    /**
     * get userId from passport information.
     */
    @Override
    public String getUserId() {
         return getPassportModule().getVersion();
    }

    private ModuleInfo getPassportModule(){
        return ModuleManager.getModule("passport", ModuleInfo.class);
    }

    /**
     * get Iqid.
     */
    @Override
    public String getIqid(Context context) {
        return QyContext.getIqid(context);
    }

    /**
     * get Oaid.
     */
    @Override
    public String getOaid(Context context) {
        return QyContext.getOaid(context);
    }

    /**
     * get request server url
     */
    @Override
    public DfpServerUrlEnum getServerUrl() {
        // Always DEFAULT, so every request uses the same server entry.
        return DfpServerUrlEnum.DEFAULT;
    }

}
