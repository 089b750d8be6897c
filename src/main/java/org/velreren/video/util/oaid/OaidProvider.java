/*
 * Static entry point that returns the OAID string, gated by PrivacyApi.isAllowed. getOaid answers
 * from the in-memory cachedInfo first, then from the stored record, and otherwise fetches through
 * one shared OaidManager. When useProcessCheck is set, the plugin process runs the sources
 * in-process and other processes ask OaidService through requestOaid. On the main thread the fetch
 * goes to the ThreadUtils executor and the caller gets an empty string.
 */
package org.velreren.video.util.oaid;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.video.util.SystemUtils;
import org.velreren.video.util.ThreadUtils;
import com.velreren.baselib.privacy.PrivacyApi;

public class OaidProvider {

    private static volatile OaidManager manager = null;
    
    /**
     * Set by the first fetchOnce. Once it is set and a cached OAID exists, fetchOnce returns the
     * cache instead of fetching again.
     */
    private static volatile boolean fetching = false;

    /**
     * In-process copy shared by every caller. It is filled from the stored record or merged from
     * fetch results.
     */
    private static volatile OaidInfo cachedInfo = null;

    /**
     * 为 true 时不获取 OAID
     * */
    public static boolean optedOut = false;

    /**
     * 是否按进程区分获取方式：插件进程直接获取，其它进程通过 OaidService 获取
     * */
    public static boolean useProcessCheck = true;

    /**
     * 获取 OAID，优先使用内存和本地保存的结果，否则按需重新获取
     * 
     * @param context
     *            应用上下文
     * @return OAID
     */
    public static synchronized String getOaid(final Context context) {
		
		// Without privacy consent nothing is read or fetched, and the caller gets an empty string.
		if(!PrivacyApi.isAllowed()){
			if (DebugLog.isDebug()) {
				DebugLog.error("QyContext_DeviceId","getOaid NOT licensed");
			}
			return "";
		}

        if (cachedInfo != null && !TextUtils.isEmpty(cachedInfo.oaid)) {
            return cachedInfo.oaid;
        }

        OaidInfo oaidInfo = OaidManager.loadSavedOaid(context);
        // A saved OAID is returned, yet a fetch is still dispatched unless opted out. Off the main thread that
        // fetch runs before this returns.
        if (oaidInfo != null && !TextUtils.isEmpty(oaidInfo.oaid)) {
            cachedInfo = oaidInfo;
            if (!optedOut) {
                dispatchFetch(context);
            }
            return oaidInfo.oaid;
        }
        // Reached when nothing valid is stored or the stored record has only a VAID or AAID. A
        // fetch then happens if no record exists, on devices that SystemUtils.isHuawei matches, or
        // when the record's sign no longer matches this build.
        if (!shouldFetch(context, oaidInfo)) {
            return "";
        } else {
            return dispatchFetch(context);
        }

    }

    private static String dispatchFetch(final Context context) {
        // On the main thread the result is not awaited. The executor runs the fetch and fills
        // cachedInfo for later calls.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtils.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    fetchOnce(context);
                }
            });
            return "";// 此时没有OAID
        } 
        return fetchOnce(context);
    }

    private static boolean shouldFetch(Context context, OaidInfo info) {
        if (optedOut) {
            return false;
        }
        if (info == null) {
            return true;
        }
        if (SystemUtils.isHuawei()) {
            return true;
        }
        return info.isFingerprintChanged(context);
    }
    
    /**
     * Synchronized on the class like getOaid, so a background fetch and a getOaid caller wait for
     * each other.
     */
    private static synchronized String fetchOnce(Context context) {
        if (fetching && cachedInfo != null && !TextUtils.isEmpty(cachedInfo.oaid)) {
            return cachedInfo.oaid;
        }
        fetching = true;
        
        if (useProcessCheck) {
            return isPluginProcess(context) ? fetchFromManager(context, true) : fetchFromSdk(context);
        } else {
            return fetchFromManager(context, false);
        }
    }

    /**
     * The manager is created once per process. doRefresh matters only on that first call, so the
     * path that creates the manager decides whether refresh runs.
     */
    private static synchronized OaidManager getManager(Context context, boolean doRefresh) {
        if (manager == null) {
            manager = new OaidManager(context);
            if (doRefresh) {
                manager.refresh();
            }
        }
        return manager;
    }

    private static String fetchFromManager(Context context, boolean stopOaidService) {
        String oaid = "";
        OaidManager manager = getManager(context, true);
        // Takes whatever the manager holds right now. SDK or service results that arrive later are
        // not pushed into cachedInfo here.
        if (manager.isSupported()) {
            OaidInfo oaidInfo = manager.getOaidInfo();
            if (cachedInfo == null) {
                cachedInfo = new OaidInfo();
            }
            cachedInfo.merge(oaidInfo);
            oaid = cachedInfo.oaid;
        } else {
            // true only on the plugin-process path, where an opted-out user also gets OaidService
            // stopped.
            if (stopOaidService) {
                stopOaidService(context);
            }
        }
        return oaid;
    }

    private static String fetchFromSdk(Context context) {
        String oaid = "";
        OaidManager manager = getManager(context, false);
        try {
            if (cachedInfo == null) {
                cachedInfo = new OaidInfo();
            }
            // cachedInfo is passed as the origin, so the OaidService connection merges into it
            // directly when it connects.
            OaidInfo info = manager.requestOaid(context, cachedInfo);
            cachedInfo.merge(info);
            oaid = cachedInfo.oaid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oaid;
    }

    private static void stopOaidService(Context context) {
        Intent xman = new Intent(context, OaidService.class);
        xman.setPackage(context.getPackageName());
        context.stopService(xman);
    }

    /**
     * 是否为插件进程
     * 
     * @param context
     *            应用上下文
     * @return 标志
     */
    private static boolean isPluginProcess(Context context) {
        // Compares the value PrivacyApi.getCachedDeviceInfo returns with the package name followed
        // by ":plugin1".
        return TextUtils.equals(PrivacyApi.getCachedDeviceInfo(context), context.getPackageName() + ":plugin1");
    }
}
