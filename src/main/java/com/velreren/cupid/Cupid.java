/*
 * Static front end over the native library: almost every method logs its arguments under LOG_TAG
 * and forwards to the matching CupidJni native method. Call initialise before createCupid, because
 * createCupid reads device identifiers through the stored context and writes them into the init
 * parameter before handing it to native code. The load methods reject a null path and otherwise
 * delegate to CupidJni. initCupidEpisode returns an int vvId, the same kind of key that the
 * delegate, shutdown and VV event methods take.
 */
package com.velreren.cupid;

import android.content.Context;
import android.util.Log;

import com.velreren.cupid.constant.CupidClientType;
import com.velreren.cupid.model.CupidEpisodeParam;
import com.velreren.cupid.model.CupidInitParam;
import com.velreren.cupid.model.CupidMemberParam;
import com.velreren.cupid.utils.DeviceInfo;

public class Cupid {
    private static final String TAG = "Cupid";
    private static final String JAR_VERSION = "003";
    /**
     * Joins the base tag and the jar version, giving "Cupid003" for every debug and error line
     * below.
     */
    private static String LOG_TAG = TAG + JAR_VERSION;
    /**
     * Shared by all static calls and null until initialise runs; createCupid is its only reader.
     */
    private static Context context_;

    /**
     * Keeps the given context for later device lookups; a later call replaces the earlier one.
     */
    public static void initialise(Context context) {
        context_ = context;
    }

    /**
     * Mutates the caller's param by setting its identifier fields, then creates the native
     * instance; a link failure is logged and rethrown, unlike initCupidEpisode and
     * setMemberStatus, which swallow it.
     */
    public static void createCupid(CupidInitParam cupidInitParam) throws UnsatisfiedLinkError {
        Log.d(LOG_TAG, "CreateCupid");

        // These empty defaults are what the native side receives for the excluded client types.
        String imei = "";
        String androidId = "";
        String mac = "";

        // device ids stay empty for GTV and TV stick clients
        if ((cupidInitParam.getClientType() != CupidClientType.CLIENT_TYPE_GTV.value()) && (cupidInitParam.getClientType() != CupidClientType.CLIENT_TYPE_TVSTICK.value())) {
            // Runs with whatever context_ holds, so without a prior initialise a null context is
            // passed to DeviceInfo.
            imei = DeviceInfo.getImei(context_);
            androidId = DeviceInfo.getAndroidId(context_);
            mac = DeviceInfo.getMacAddress(context_);
        }

        // The setters run for every client type, so identifiers already on the param are always
        // overwritten, with empty strings in the GTV or TVSTICK case.
        cupidInitParam.setImei(imei);
        cupidInitParam.setAndroidId(androidId);
        cupidInitParam.setMacAddress(mac);

        try {
            CupidJni.jniCreateCupid(cupidInitParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "createCupid called failed.");
            throw e;
        }
    }

    public static void destroyCupid() {
        Log.d(LOG_TAG, "DestroyCupid");
        CupidJni.jniDestroyCupid();
    }

    /**
     * On a link failure this returns 0, the same value as the default, so a caller cannot tell
     * that case from a native result of 0.
     */
    public static int initCupidEpisode(CupidEpisodeParam cupidEpisodeParam) {
        Log.d(LOG_TAG, "InitCupidEpisode()");
        int vvId = 0;
        try {
            vvId = CupidJni.jniInitCupidEpisode(cupidEpisodeParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "initCupidEpisode call failed.");
        }
        return vvId;
    }

    /**
     * No UnsatisfiedLinkError handling here or in the other plain forwarders, so a missing native
     * method reaches the caller.
     */
    public static void registerJsonDelegate(int vvId, int adSlotType, final IAdJsonDelegate callback) {
        Log.d(LOG_TAG, "RegisterJsonDelegate(): vv id: " + vvId + ", slot type: " + adSlotType);
        CupidJni.jniRegisterJsonDelegate(vvId, adSlotType, callback);
    }

    public static void deregisterJsonDelegate(int vvId, int adSlotType, final IAdJsonDelegate callback) {
        Log.d(LOG_TAG, "deregisterJsonDelegate(): vv id: " + vvId + ", slot type: " + adSlotType);
        CupidJni.jniDeregisterJsonDelegate(vvId, adSlotType, callback);
    }

    public static void registerObjectAppDelegate(int vvId, int adSlotType, IAdObjectAppDelegate callback) {
        Log.d(LOG_TAG, "registerObjectAppDelegate(): vv id: " + vvId + ", slot type: " + adSlotType);
        CupidJni.jniRegisterObjectAppDelegate(vvId, adSlotType, callback);
    }

    public static void deregisterObjectAppDelegate(int vvId, int adSlotType, IAdObjectAppDelegate callback) {
        Log.d(LOG_TAG, "deregisterObjectAppDelegate(): vv id: " + vvId + ", slot type: " + adSlotType);
        CupidJni.jniDeregisterObjectAppDelegate(vvId, adSlotType, callback);
    }

    public static void shutDownCupidEpisode(int vvId) {
        Log.d(LOG_TAG, "ShutDownCupidEpisode(): vv id: " + vvId);
        CupidJni.jniShutDownCupidEpisode(vvId);
    }

    public static void onAdEvent(int adId, int event) {
        Log.d(LOG_TAG, "OnAdEvent(): ad id: " + adId + ", event: " + event);
        CupidJni.jniOnAdEvent(adId, event);
    }

    public static void onVVEvent(int vvId, int event) {
        Log.d(LOG_TAG, "OnAdEvent(): vv id: " + vvId + ", event: " + event);
        CupidJni.jniOnVVEvent(vvId, event);
    }

    public static void onCreativeEvent(int adId, int event, int index, String url) {
        Log.d(LOG_TAG, "OnCreativeEvent(): ad id: " + adId + ", event: " + event + ", request index: " + index + ", url: " + url);
        CupidJni.jniOnCreativeEvent(adId, event, index, url);
    }

    public static String getAdExtraInfo(int adId) {
        Log.d(LOG_TAG, "GetAdExtraInfo(): ad id: " + adId);
        return CupidJni.jniGetAdExtraInfo(adId);
    }

    public static void setSdkStatus(String state) {
        Log.d(LOG_TAG, "SetSdkStatus(): status: " + state);
        CupidJni.jniSetSdkStatus(state);
    }

    /**
     * Returns false only when the native method fails to link; any other exception propagates.
     */
    public static boolean setMemberStatus(CupidMemberParam param) {
        Log.d(LOG_TAG, "SetMemberStatus(): vip:" + (int) param.getVip());
        boolean setSuc = true;
        try {
            CupidJni.jniSetMemberStatus(param.getVip(), param.getPassportId(), param.getPassportCookie());
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "setMemberStatus called failed.");
            setSuc = false;
        }
        return setSuc;
    }

    public static void deleteOfflineAds(String tvid) {
        Log.d(LOG_TAG, "DeleteOfflineAds(): tv id: " + tvid);
        CupidJni.jniDeleteOfflineAds(tvid);
    }

    public static String getExportLog() {
        return CupidJni.jniGetExportLog();
    }

    public static String getSdkVersion() {
        return CupidJni.jniGetSdkVersion();
    }

    /**
     * A null path is logged at debug level and returns false without touching CupidJni; otherwise
     * the result of loading and probing is returned.
     */
    public static boolean loadLibCupid(String pathname) {
        if (pathname == null) {
            Log.d(LOG_TAG, "error, lib cupid path is null");
            return false;
        }

        return CupidJni.loadLibCupid(pathname);
    }

    /**
     * Same null guard as loadLibCupid, but success only means System.load did not throw.
     */
    public static boolean loadLibCurl(String pathname) {
        if (pathname == null) {
            Log.d(LOG_TAG, "error, lib curl path is null");
            return false;
        }

        return CupidJni.loadLibCurl(pathname);
    }

    public static boolean loadOpenssl(String pathname) {
        if (pathname == null) {
            Log.d(LOG_TAG, "error, lib openssl path is null");
            return false;
        }

        return CupidJni.loadOpenssl(pathname);
    }

    public static boolean loadBaselib(String pathname) {
        if (pathname == null) {
            Log.d(LOG_TAG, "error, lib baselib path is null");
            return false;
        }

        return CupidJni.loadBaselib(pathname);
    }
}
