/*
 * Serves a device fingerprint from cache and refreshes it in the background. Reads go through
 * realGetCache, which prefers the in-memory IdentityCache value, then SharedPreferences, then a
 * file. The public getters wrap this so that any Throwable becomes an empty string. When the cache
 * is empty or stale, or today's report has not been sent, a RequestTask is posted through
 * AsyncPostHolder, but only while SensitiveApi.isLicensed() holds. Environment info is built by
 * collectEnvInfo and cached under files/finger/dev_env_data; getCachedEnvInfo reads it back and
 * schedules a CollectDevInfoTask when nothing is cached.
 */
package com.velreren.security.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Keep;

import fingerprint.AppContextHolder;
import fingerprint.CollectionJoiner;
import fingerprint.sdk.internal.core.holder.schedule.AsyncPostHolder;
import fingerprint.store.prefs.PrefsStore;

import com.velreren.Protect;
import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.utils.SensitiveApi;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import app.fingerprint.device.FingerPrintUtils;
import app.fingerprint.device.IdentityCache;
import app.fingerprint.device.LocalFingerprint;
import fingerprint.error.SignException;
import fingerprint.request.DfpRequester;
import fingerprint.sdk.internal.core.request.EnvInfoCollector;
import fingerprint.storage.FingerPrintStorage;
import fingerprint.url.UrlConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备指纹管理器.
 */
@Keep
public class FingerPrintManager {
    public static final String TAG = "FingerPrintManager : ";

    /**
     * Lazy holder: INSTANCE is built when this class is first initialised, which happens on the
     * first getInstance call. JVM class initialisation makes that creation happen once, even when
     * callers run concurrently.
     */
    public static class InstanceHolder{
        public static FingerPrintManager INSTANCE = new FingerPrintManager();
    }

    public static FingerPrintManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * 非阻塞式获取设备指纹, 没有可用缓存时在子线程中请求服务器.
     * @param context Context
     * @return String
     */
    public String getCachedFingerPrint(Context context) {
        return getCachedFingerPrintOrDoRequest(context, null);
    }

    /**
     * Any Throwable is logged and turned into an empty string. This includes the RuntimeException
     * that realGetCache can throw for an old native library in debuggable builds. In that case the
     * callback may never be called.
     */
    public String getCachedFingerPrintOrDoRequest(Context context, Callback<String> callback) {
        try {
            return safeGetCachedFingerPrintOrDoRequest(context, callback);
        } catch (Throwable e) {
            FpDebugLog.log(e);
            return "";
        }
    }


    private String safeGetCachedFingerPrintOrDoRequest(Context context, Callback<String> callback) {
        // Only the first caller's application context is stored; later calls leave the global as
        // it is.
        if (AppContextHolder.appContext == null) {
            // 只记录一份全局变量
            AppContextHolder.appContext = context.getApplicationContext();
        }
        String cacheFp = realGetCache(context);
        // When the cache is empty, the callback goes to the background request and the caller gets
        // an empty string now. If the licence check in doRequestToServer fails, nothing is posted
        // and the callback is never called on this path.
        if (TextUtils.isEmpty(cacheFp)) {
            // 1. cache 为空, 执行请求
            FpDebugLog.log("cache 为空, 请求服务器");
            doRequestToServer(context, callback, false);
            return "";
        } else {
            // 2. cache 存在, 判断 cache 是否过期
            boolean expired = FingerPrintUtils.isNullOrEmpty(IdentityCache.dfp) ? true : FingerPrintUtils.isExpired(IdentityCache.ttl, IdentityCache.expireAt, IdentityCache.updateTime, 0);
            if (expired) {
                // 2.1 过期, 执行请求更新
                FpDebugLog.log("cache 存在, 但是已经过期, 请求服务器");
                doRequestToServer(context, callback, false);
            } else if (!LocalFingerprint.isDailyReportedToday(context) && !LocalFingerprint.reported) {
                // 今日未上报, 在后台上报一次
                FpDebugLog.log("今日未上报");
                // A fresh cache still sends one report-only request per day unless
                // LocalFingerprint.reported is set. That request gets no callback, because the
                // caller is answered from the cache below.
                doRequestToServer(context, null, true);
            }
        }
        FpDebugLog.log("返回cache:" + cacheFp);
        // This is reached for both fresh and expired caches, so on the expired path the same
        // callback has also been handed to the background request.
        if (callback != null) {
            // 2.2  返回已缓存的指纹，但是可能已过期
            callback.onSuccess(cacheFp);
        }
        return cacheFp;
    }

    /**
     * reportOnly is carried through RequestTask to DfpRequester.requestDfp. When
     * SensitiveApi.isLicensed() is false, nothing is posted and no callback fires.
     */
    private void doRequestToServer(Context context, Callback<String> callback, boolean reportOnly) {
        if (SensitiveApi.isLicensed()) {
            RequestTask requestTask = new RequestTask(context, callback, reportOnly);
            AsyncPostHolder.instance.asyncPostRunnable(requestTask);
        } else {
            FpDebugLog.log("隐私协议未通过，无法签发设备指纹");
        }
    }

    /**
     * Uses the same licence gate as doRequestToServer. The task runs collectEnvInfo with
     * reportOnly false, so a successful result is written to the cache file.
     */
    private void collectDevInfoAsync(Context context) {
        if (SensitiveApi.isLicensed()) {
            CollectDevInfoTask miniCollectDevInfoTask = new CollectDevInfoTask(context);
            AsyncPostHolder.instance.asyncPostRunnable(miniCollectDevInfoTask);
        } else {
            FpDebugLog.log("隐私协议未通过，无法采集设备信息");
        }
    }

    public String getEnvInfo(Context context, boolean reportOnly){
        return collectEnvInfo(context, reportOnly);
    }


    /**
     * Both cache readers build a new FingerPrintStorage per call. realGetCache calls the prefs
     * reader first and this file reader only when the prefs reader returns empty.
     */
    private String getFileCachedFingerPrint(Context context) throws SignException {
        FingerPrintStorage storage = new FingerPrintStorage(context);
        String cachedDfp = storage.readDfpFromFile(true);
        return cachedDfp;
    }

    private String getSPCachedFingerPrint(Context context) throws SignException {
        FingerPrintStorage storage = new FingerPrintStorage(context);
        String cachedDfp = storage.readDfpFromPrefs(true);
        return cachedDfp;
    }

    /**
     * 通过Protect api获取环境检测结果，出错时返回空串
     */
    public String getEnvironmentDetails(Context context){
        String clearDetect = "";
        try {
            clearDetect = Protect.getClearDetect(context, false);
        }catch (Throwable e){
        }
        return clearDetect;
    }

    /**
     * 通过Protect api获取经 AES 处理的环境检测结果，出错时返回空串
     */
    public String getEnvironmentDetailsWithAes(Context context){
        String clearDetect = "";
        try {
            clearDetect = Protect.getClearDetect(context, true);
        }catch (Throwable e){
        }
        return clearDetect;
    }

    /**
     * Runnable posted by collectDevInfoAsync. It stores the application context, so the queued job
     * does not hold the caller's context.
     */
    public static class CollectDevInfoTask implements Runnable {

        public Context appContext;

        public CollectDevInfoTask(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            collectEnvInfo(appContext, false);
        }
    }

    /**
     * Runnable posted by doRequestToServer; unlike CollectDevInfoTask, it keeps the context
     * exactly as passed. The callback is handed to requestDfp. Any Throwable from that path is
     * logged and, when a callback exists, reported through onFailed with a fixed message.
     */
    public static class RequestTask implements Runnable {

        public Context context;
        public Callback<String> callback;
        public boolean reportOnly;

        public RequestTask(Context context, Callback<String> callback, boolean reportOnly) {
            this.context = context;
            this.callback = callback;
            this.reportOnly = reportOnly;
        }

        @Override
        public void run() {
            try {
                DfpRequester requester = new DfpRequester();
                requester.requestDfp(context, callback, reportOnly);
            } catch (Throwable throwable) {
                FpDebugLog.log(throwable.getMessage());
                if (null != callback){
                    callback.onFailed("请求失败");
                }

            }
        }
    }

    /**
     * prepare(reportOnly) runs before collect(reportOnly). The collected text is Base64 encoded
     * with NO_WRAP, giving a single line. Only a collection that is not report-only and gives a
     * non-empty result is written, to files/finger/dev_env_data, which is the second path
     * getCachedEnvInfo checks. Any Throwable yields an empty string.
     */
    public static String collectEnvInfo(Context context, boolean reportOnly) {
        String strData = "";
        try {
            EnvInfoCollector collector = new EnvInfoCollector(context);
            collector.prepare(reportOnly);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] data = collector.collect(reportOnly).getBytes();

            strData = new String(CollectionJoiner.base64Encode(data, Base64.NO_WRAP));
            FingerPrintStorage storage = new FingerPrintStorage(context);
            if (!reportOnly && storage.context != null && !TextUtils.isEmpty(strData)) {
                String dir = storage.context.getFilesDir() + File.separator + "finger";
                FingerPrintUtils.writeToFile(storage.context, dir, "dev_env_data", strData, false);
            }
        } catch (Throwable exception) {
            FpDebugLog.log(exception.getMessage());
            strData = "";
        }
        return strData;
    }

    // 清除内存、SharedPreferences 及文件中的指纹缓存
    public void cleanCache(Context context) {
        // Clears the whole default_sharePreference and msg preference files, not just fingerprint
        // keys, and apply() writes them to disk asynchronously. Only files/finger/fingerprint is
        // deleted. The dev_env_data cache and the IdentityCache ttl, expireAt and updateTime
        // fields are left as they are.
        String spName = "default_" + "sharePreference";
        // Emptying the cached dfp makes realGetCache skip the memory copy on the next read.
        IdentityCache.dfp = "";
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        SharedPreferences.Editor msgEditor = context.getSharedPreferences("msg", Context.MODE_PRIVATE).edit();
        msgEditor.clear();
        msgEditor.apply();
        FingerPrintStorage storage = new FingerPrintStorage(context);
        File file = new File(storage.context.getFilesDir() + File.separator + "finger", "fingerprint");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 获取缓存在文件中的设备环境信息, 没有缓存时在后台重新采集
     * @param context Context
     * @return 缓存的环境信息, 没有时返回空串
     */
    public String getCachedEnvInfo(Context context) {
        String cachedEnvInfo = null;
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        if (FingerPrintUtils.isNotNullOrEmpty(cachedEnvInfo)) {
            return cachedEnvInfo;
        }
        FingerPrintStorage storage = new FingerPrintStorage(context);
        if (storage.context != null) {
            StringBuilder builder = null;
            try {
                builder = new StringBuilder();

                // Two locations are tried: files/dev_env_data first, then
                // files/finger/dev_env_data, which is where collectEnvInfo writes.
                File file = new File(storage.context.getFilesDir(), "dev_env_data");
                if (!file.exists()) {
                    file = new File(storage.context.getFilesDir() + File.separator + "finger", "dev_env_data");
                    if (!file.exists()) {
                        // 两处都没有缓存文件
                        file = null;
                    }
                }
                if (file != null) {
                    reader = new FileReader(file);
                    bufferedReader = new BufferedReader(reader);
                    String line = null;
                    // readLine drops line terminators. NO_WRAP Base64 contains none, so joining
                    // the lines without separators restores the text collectEnvInfo produced.
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line);
                    }

                    String cachedFinger = builder.toString();
                    if (!TextUtils.isEmpty(cachedFinger)) {
                        cachedEnvInfo = cachedFinger;
                    }
                }
            } catch (IOException e) {
                FpDebugLog.log("fpa", e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        FpDebugLog.log("fpa", e.getMessage());
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        FpDebugLog.log("fpa", e.getMessage());
                    }
                }
            }
        }

        // An empty or missing cache, or a read error, starts a background collection so that a
        // later call can find the file. This call still returns an empty string.
        if (TextUtils.isEmpty(cachedEnvInfo)) {
            collectDevInfoAsync(context);
        }
        return cachedEnvInfo == null ? "" : cachedEnvInfo;
    }

    // 获取数美设备指纹
    public String getSmDeviceId(Context context) {
        if (AppContextHolder.appContext == null) {
            // 只记录一份全局变量
            AppContextHolder.appContext = context.getApplicationContext();
        }
        // Returns empty whenever UrlConfig.isShumei() is false, even if an id is cached. Otherwise
        // the in-memory pingbackId wins over the SP_KEY_SMID preference read through PrefsStore.
        if (!UrlConfig.isShumei()) {
            return "";
        }
        if (!FingerPrintUtils.isNullOrEmpty(IdentityCache.pingbackId)) {
            return IdentityCache.pingbackId;
        }
        String smId = PrefsStore.instance.get(context, "SP_KEY_SMID", null);
        if (!FingerPrintUtils.isNullOrEmpty(smId)) {
            return smId;
        }
        return "";
    }

    public void setIsDebug(boolean isDebug) {
        FpDebugLog.setIsDebug(isDebug);
    }

    /**
     * 直接读的本地缓存指纹
     * @param context
     * @return
     */
    public String realGetCache(Context context) {
        // This check runs only in debuggable apps. A native version below 29, or -1 when
        // getFPNativeVersion throws, aborts with a RuntimeException, except for the single package
        // named below, which only logs. getCachedFingerPrintOrDoRequest catches that exception.
        if (SensitiveApi.getApplicationInfoDebuggable(context)) {
            int soVer = -1;
            try {
                soVer = Protect.getFPNativeVersion();
            } catch (Throwable tr) {
                // 获取失败时保持 -1
            }
            if (soVer < 29) {
                if (!context.getPackageName().equals("com.velreren.video")) {
                    throw new RuntimeException("设备指纹检测到protect库版本过低，请升级至：0.31.7 或更高版本");
                } else {
                    FpDebugLog.log("设备指纹检测到protect库版本过低，请升级至：0.31.7 或更高版本");
                }
            }
        }

        String cacheFp = "";
        // The memory copy is used only if it is non-empty and not expired by ttl, expireAt and
        // updateTime with the 3600 * 1000 argument. Otherwise prefs and then the file are read,
        // each with true.
        if (!TextUtils.isEmpty(IdentityCache.dfp)
                && !FingerPrintUtils.isExpired(IdentityCache.ttl, IdentityCache.expireAt, IdentityCache.updateTime, 3600 * 1000)) {
            cacheFp = IdentityCache.dfp;
        }
        if (FingerPrintUtils.isNullOrEmpty(cacheFp)) {
            try {
                // 1. 先尝试读 SharePrefences 最新的缓存
                cacheFp = getSPCachedFingerPrint(context);
                // 2. 再读文件中的缓存
                if (TextUtils.isEmpty(cacheFp)) {
                    cacheFp = getFileCachedFingerPrint(context);
                }
            } catch (Exception tr) {
                FpDebugLog.log("FingerPrintManager : ", tr);
            }
        }
        return null == cacheFp ? "" : cacheFp;
    }


}
