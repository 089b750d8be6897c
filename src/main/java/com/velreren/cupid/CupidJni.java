/*
 * Loads native libraries by path and declares the native entry points that Cupid wraps. Each
 * loader catches any Throwable from System.load and reports the outcome as a boolean. The cupid
 * loader also makes one real native call to confirm that the library exposes its methods. The
 * native declarations bind only after a library implementing them is loaded; before that, a call
 * raises UnsatisfiedLinkError.
 */
package com.velreren.cupid;

import android.util.Log;

import com.velreren.cupid.model.CupidEpisodeParam;
import com.velreren.cupid.model.CupidInitParam;

public class CupidJni {
    /**
     * Returns true only when both the load and the probe call succeed. The probe is a real call,
     * so it passes vip 0 and empty passport strings to the native side.
     */
    public static boolean loadLibCupid(String pathname) {
        boolean ret = true;
        try {
            // System.load needs an absolute path; catching Throwable also covers a null path and
            // other load errors.
            java.lang.System.load(pathname);
        } catch (Throwable e) {
            ret = false;
            Log.e("CupidJni", "loadLibCupid: load cupid failed.");
        }
        if (ret) {
            // probe a native entry point to verify the library exports it
            try {
                CupidJni.jniSetMemberStatus((short) 0, "", "");
                ret = true;
            } catch (Throwable e) {
                Log.e("CupidJni", "loadLibCupid: set member status can not be found.");
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Failures here are silent, with no log, unlike loadLibCupid; only success is logged at debug
     * level.
     */
    public static boolean loadLibCurl(String pathname) {
        boolean ret = true;
        try {
            java.lang.System.load(pathname);
        } catch (Throwable e) {
            ret = false;
        }
        if (ret) {
            Log.d("CupidJni", "load lib curl successful.");
        }
        return ret;
    }

    public static boolean loadOpenssl(String pathname) {
        boolean ret = true;
        try {
            java.lang.System.load(pathname);
        } catch (Throwable e) {
            ret = false;
        }
        if (ret) {
            Log.d("CupidJni", "load lib open ssl successful.");
        }
        return ret;
    }

    public static boolean loadBaselib(String pathname) {
        boolean ret = true;
        try {
            java.lang.System.load(pathname);
        } catch (Throwable e) {
            ret = false;
        }
        if (ret) {
            Log.d("CupidJni", "load lib baselib successful.");
        }
        return ret;
    }

    /**
     * Each is resolved on its first call against the libraries loaded so far.
     */
    public static native void jniCreateCupid(CupidInitParam cupidInitParam);
    public static native void jniDestroyCupid();
    public static native int jniInitCupidEpisode(CupidEpisodeParam cupidEpisodeParam);
    public static native void jniRegisterJsonDelegate(int vvId, int adSlotType, IAdJsonDelegate callback);
    public static native void jniDeregisterJsonDelegate(int vvId, int adSlotType, IAdJsonDelegate callback);
    public static native void jniRegisterObjectAppDelegate(int vvId, int adSlotType, IAdObjectAppDelegate callback);
    public static native void jniDeregisterObjectAppDelegate(int vvId, int adSlotType, IAdObjectAppDelegate callback);
    public static native void jniShutDownCupidEpisode(int vvId);
    public static native void jniOnAdEvent(int adId, int event);
    public static native void jniOnVVEvent(int vvId, int event);
    public static native void jniOnCreativeEvent(int adId, int event, int index, String url);
    public static native String jniGetAdExtraInfo(int adId);
    public static native void jniSetSdkStatus(String state);
    public static native void jniDeleteOfflineAds(String tvid);
    public static native String jniGetExportLog();
    public static native String jniGetSdkVersion();
    /**
     * Besides its Cupid wrapper, also used as the link probe in loadLibCupid.
     */
    public static native void jniSetMemberStatus(short vip, String passportId, String passportCookie);
}
