/*
 * Gathers device identifiers (Android ID, serial, cuid, and the cloud id from IqidStore) into one
 * lazily built DeviceInfo2. That record is persisted as AES-encrypted JSON under ".config/ids.cfg"
 * in the app files directory, and ids are derived from it. Without privacy consent, getDeviceId,
 * getDeviceIdCompat and getCompositeId return a fake iqid, generated once, kept in the static iqid
 * field and stored through IqidStore; getIqid instead reads the stored cloud id. With consent,
 * getDeviceInfo creates the single instance and the cached record under a class lock. Loading may
 * also schedule a delayed report through IqidManager and submit background OAID and app-info
 * collection. The cached answer of isRefreshNeeded decides whether the stored file is ignored and
 * rebuilt.
 */
package org.velreren.video;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import com.velreren.baselib.privacy.PrivacyApi;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.video.crypto.AesCodec;
import org.velreren.video.crypto.HashUtils;
import org.velreren.video.device.helper.IqidStore;
import org.velreren.video.iqid.IqidManager;
import org.velreren.android.filecache.FileUtils2;
import org.velreren.video.util.PackageInfoHelper;
import org.velreren.video.util.SystemUtils;
import org.velreren.video.util.ThreadUtils;
import org.velreren.video.util.app.AppInfoUtils;
import org.velreren.video.util.report.ErrorReporter;
import org.velreren.video.util.oaid.OaidProvider;

/**
 * 设备相关id的收集、生成与本地加密存储.
 * 全局使用三个方法:
 * 获取qiyiid:@see DeviceIdFacade#getIqid()
 * 获取deviceId:@see DeviceIdFacade#getDeviceId()
 * 获取oaid:@see DeviceIdFacade#getOaid()
 */
public class DeviceIdProvider {
    /**
     * Passed to IqidManager.fetchIqid, and read once by needsDelayedRefresh to decide whether the
     * two-minute delayed report is scheduled.
     */
    private static boolean enableReport = true;
    /**
     * While true, loadOrCreateDeviceInfo submits runBackgroundInit.
     */
    private static boolean runInitTasks = true;

    private final Context appContext;
    private final ExecutorService executor;

    /**
     * Built once by getDeviceInfo. getIqid and buildDeviceIds then update its fields in place
     * instead of replacing it.
     */
    private static DeviceInfo2 cachedDeviceInfo;
    /**
     * Assigned together with cachedDeviceInfo inside the lock, so getCompositeId can use it right
     * after getDeviceInfo returns.
     */
    private static DeviceIdProvider instance;

    /**
     * Tri-state cache for isRefreshNeeded: -1 means not yet read, 0 means no refresh, 1 means
     * refresh. IqidStore is consulted only while it is -1.
     */
    private static int refreshMode = -1;
    private static Boolean reportEnabled;
    /**
     * In-memory fake iqid. Empty or null means it has not yet been loaded from IqidStore or
     * generated.
     */
    private static String iqid;

    /**
     * Prefers the application context, because the instance lives in a static field for the rest
     * of the process.
     */
    private DeviceIdProvider(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext != null ? applicationContext : context;
        // 框架自带线程池
        executor = ThreadUtils.getExecutor();
    }

    /**
     * 无隐私授权时直接读取存储的cloud id
     * @param context
     * @return Cloud ID
     */
    public static String getIqid(Context context) {
        String cloudId = "";
        if (!PrivacyApi.isAllowed()) {
            cloudId = IqidStore.getCloudIqid(context);
        } else {
            final DeviceInfo2 deviceInfo = getDeviceInfo(context);
            // With consent, a missing cloud id is re-read from IqidStore and written into the
            // cached record, so later calls skip the lookup. If it is still empty, an IOException
            // tagged "IQID-getIQID" is passed to ErrorReporter rather than thrown, and the empty
            // value is returned.
            if (TextUtils.isEmpty(deviceInfo.cloudId)) {
                deviceInfo.cloudId = IqidStore.getCloudIqid(context);
            }
            if (TextUtils.isEmpty(deviceInfo.cloudId)) {
                final String tag = "IQID-getIQID";
                final IOException e = new IOException(tag);
                ErrorReporter.report(e, tag, null);
            }
            cloudId = deviceInfo.cloudId;
        }
        return cloudId;
    }

    /**
     * 无隐私授权时返回假iqid
     * @param context
     * @return DeviceId
     */
    public static String getDeviceId(Context context) {
        if (!PrivacyApi.isAllowed()) {
            return getOrGenerateIqid(context);
        }
        // This is the id built by buildCheckedId when the record was created, or the one read back
        // from ids.cfg.
        return getDeviceInfo(context).deviceId;
    }
    public static String getDeviceIdCompat(Context context) {
        if (!PrivacyApi.isAllowed()) {
            return getOrGenerateIqid(context);
        }
        return getDeviceInfo(context).deviceId;
    }

    /**
     * 内部使用, 获取复合id.
     * @param context
     * @return CompositeId
     * @see DeviceIdProvider#buildDeviceIds(DeviceInfo2)
     */
    public static String getCompositeId(Context context) {
        if (!PrivacyApi.isAllowed()) {
            return getOrGenerateIqid(context);
        }
        // Unlike deviceId, the composite id is rebuilt on every call from current system values.
        // Doing so can also rewrite ids.cfg.
        DeviceInfo2 deviceInfo = getDeviceInfo(context);
        // Relies on getDeviceInfo having just set the static instance.
        return instance.buildDeviceIds(deviceInfo);
    }

    /**
     * @param context
     * @return OAID
     */
    public static String getOaid(Context context) {
        return OaidProvider.getOaid(context);
    }

    public static void startDeviceReport(Context context) {
        // Also run by the timer that scheduleRefresh sets up after a device-info load.
        IqidManager.getInstance().fetchIqid(context, enableReport);
    }

    /**
     * Double-checked lock: only the first caller constructs the instance and loads the record, and
     * the Context passed by later callers is ignored.
     */
    private static DeviceInfo2 getDeviceInfo(Context context) {
        if (cachedDeviceInfo == null) {
            synchronized (DeviceIdProvider.class) {
                if (cachedDeviceInfo == null) {
                    instance = new DeviceIdProvider(context);
                    cachedDeviceInfo = instance.loadOrCreateDeviceInfo();
                }
            }
        }
        return cachedDeviceInfo;
    }

    /**
     * Runs on the shared executor, so the caller does not wait. The OAID value is fetched but not
     * used here.
     */
    private void runBackgroundInit(final Context context) {
        ThreadUtils.getExecutor().submit(new Runnable() {
            @Override public void run() {
                @SuppressWarnings("unused")
                String oaid = OaidProvider.getOaid(context);
                AppInfoUtils.collect(context);
            }
        });
    }

    /**
     * Reads the report switch (enableReport) once and caches it.
     */
    private boolean needsDelayedRefresh() {
        // The switch is copied once. Later changes to enableReport do not affect this answer.
        if (reportEnabled == null) {
            reportEnabled = enableReport;
        }
        return reportEnabled;
    }

    private void scheduleRefresh(long delay) {
        // Each call creates its own Timer, which fires once after the delay and reports with the
        // stored application context.
        new Timer().schedule(new TimerTask() {
            @Override public void run() {
                startDeviceReport(appContext);
            }
        }, delay);
    }

    // 主线程中转到线程池写文件
    private void saveDeviceInfo(final Context context, final DeviceInfo2 info) {
        // On the main thread, the write is handed to the executor, so the file may not exist yet
        // when this returns. On other threads it is written inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.submit(new Runnable() {
                @Override public void run() {
                    writeDeviceInfoFile(context, info);
                }
            });
        } else {
            writeDeviceInfoFile(context, info);
        }
    }

    private void writeDeviceInfoFile(Context context, DeviceInfo2 info) {
        if (context == null || info == null) {
            return;
        }
        // An empty encryption result skips the write and leaves any earlier file in place.
        final String infoStr = AesCodec.encryptBase64(info.toJson());
        // Must be the same path that loadOrCreateDeviceInfo reads.
        final File privateFile = new File(context.getFilesDir(), ".config/ids.cfg");
        if (!TextUtils.isEmpty(infoStr)) {
            FileUtils2.writeFileText(context, privateFile, infoStr);
        }
    }

    /**
     * Fills only blanks in a record read from disk, so stored non-empty values win over current
     * system values. deviceId and base64DeviceId are not recomputed here. A timestamp of 0, which
     * is what fromJson gives for a missing key, becomes the current time.
     */
    private DeviceInfo2 fillMissingFields(DeviceInfo2 info) {
        if (TextUtils.isEmpty(info.imei)) {
            info.imei = SystemUtils.getImei(appContext);
        }
        if (TextUtils.isEmpty(info.macAddress)) {
            info.macAddress = SystemUtils.getMacAddress(appContext);
        }
        if (TextUtils.isEmpty(info.androidId)) {
            info.androidId = SystemUtils.getAndroidId(appContext);
        }
        if (TextUtils.isEmpty(info.serial)) {
            info.serial = SystemUtils.getSerial(appContext);
        }
        if (TextUtils.isEmpty(info.cuid)) {
            info.cuid = SystemUtils.getCuid(appContext);
        }
        if (info.timestamp <= 0) {
            info.timestamp = System.currentTimeMillis();
        }
        return info;
    }

    /**
     * imei and macAddress are set to "", so buildCheckedId clears their flag bits and both ids use
     * "0" in their places. For example, with only a valid Android ID the flag ends at 1.
     */
    private DeviceInfo2 createDeviceInfo() {
        DeviceInfo2 info = new DeviceInfo2();
        String imei = "";
        String macAddress = "";
        String androidId = SystemUtils.getAndroidId(appContext);
        String serial = SystemUtils.getSerial(appContext);
        String cuid = SystemUtils.getCuid(appContext);
        info.imei = imei;
        info.macAddress = macAddress;
        info.androidId = androidId;
        info.serial = serial;
        info.cuid = cuid;
        info.deviceId = buildCheckedId(imei, macAddress, androidId);
        info.base64DeviceId = buildSimpleId(imei, macAddress, androidId);
        info.cloudId = IqidStore.getCloudIqid(appContext);
        info.timestamp = System.currentTimeMillis(); // 设置时间戳
        return info;
    }

    private DeviceInfo2 loadOrCreateDeviceInfo() {
        // When a refresh is needed, the stored file is skipped, and the freshly created record is
        // written over it below.
        boolean refresh = isRefreshNeeded(appContext);
        if (DebugLog.isDebug()) DebugLog.infoArgs("QyContext_DeviceId", "collectDeviceInfo_isRefresh:", refresh);
        DeviceInfo2 info = null;
        final File infoFile = new File(appContext.getFilesDir(), ".config/ids.cfg");
        if (!refresh && infoFile.exists()) {
            String text = FileUtils2.readFileText(appContext, infoFile);
            // A missing, undecryptable or incomplete file makes fromJson return null, which leads
            // to a new record.
            info = DeviceInfo2.fromJson(AesCodec.decryptBase64(text));
            if (DebugLog.isDebug()) DebugLog.infoArgs("QyContext_DeviceId", "collectDeviceInfo_1pri:", text);
        }
        boolean firstCreated = info == null;
        if (info == null) {
            info = createDeviceInfo();
            if (DebugLog.isDebug()) DebugLog.infoArgs("QyContext_DeviceId", "collectDeviceInfo_4gen:", info);
        } else {
            info = fillMissingFields(info);
            // For loaded records, the cloud id is always re-read from IqidStore instead of
            // trusting the file.
            info.cloudId = IqidStore.getCloudIqid(appContext);
        }
        info.packageName = appContext.getPackageName();
        // Only newly created records are saved here. Blanks filled by fillMissingFields reach the
        // file only when buildDeviceIds later saves the record.
        if (firstCreated) {
            saveDeviceInfo(appContext, info);
        }
        if (needsDelayedRefresh()) {
            // 2 * 60 * 1000 gives 120000 ms, that is two minutes.
            scheduleRefresh(2 * 60 * 1000L);
        }
        if (runInitTasks) {
            runBackgroundInit(appContext);
        }
        return info;
    }

    // 先保存所有变量,再拼接最后结果
    private String buildDeviceIds(DeviceInfo2 deviceInfo) {
        // For each of imei, MAC, Android ID and cuid, a non-empty current value that differs from
        // the stored one replaces it and marks the record for saving. An empty current value falls
        // back to the stored one. For example, stored Android ID "a1" with current "b2" puts "b2"
        // in the key and rewrites ids.cfg once.
        String imei = SystemUtils.getImei(appContext);
        boolean needsUpdate = false;
        if (TextUtils.isEmpty(imei)) {
            // 当前没有imei, 使用旧数据
            imei = TextUtils.isEmpty(deviceInfo.imei) ? "" : deviceInfo.imei;
        } else if (!TextUtils.equals(imei, deviceInfo.imei)) {
            // 当前imei与旧存储不一致
            needsUpdate = true;
            deviceInfo.imei = imei;
        }
        String mac = SystemUtils.getMacAddress(appContext);
        if (TextUtils.isEmpty(mac)) {
            mac = TextUtils.isEmpty(deviceInfo.macAddress) ? "" : deviceInfo.macAddress;
        } else if (!TextUtils.equals(mac, deviceInfo.macAddress)) {
            needsUpdate = true;
            deviceInfo.macAddress = mac;
        }
        String androidId = SystemUtils.getAndroidId(appContext);
        if (TextUtils.isEmpty(androidId)) {
            androidId = TextUtils.isEmpty(deviceInfo.androidId) ? "" : deviceInfo.androidId;;
        } else if (!TextUtils.equals(androidId, deviceInfo.androidId)) {
            needsUpdate = true;
            deviceInfo.androidId = androidId;
        }
        String cuid = SystemUtils.getCuid(appContext);
        if (TextUtils.isEmpty(cuid)) {
            cuid = TextUtils.isEmpty(deviceInfo.cuid) ? "" : deviceInfo.cuid;;
        } else if (!TextUtils.equals(cuid, deviceInfo.cuid)) {
            needsUpdate = true;
            deviceInfo.cuid = cuid;
        }
        String ids = buildDeviceKey(imei, mac, androidId, cuid);
        if (needsUpdate) {
            saveDeviceInfo(appContext, deviceInfo);
        }
        return ids;
    }

    @Deprecated
    public static String generateLegacyDeviceId(Context context) {
        // Hashes the Android ID joined with the current time, then appends "1zr" and the check
        // character of the hash, so each call yields a different id.
        String hash = HashUtils.hash(SystemUtils.getAndroidId(context) + System.currentTimeMillis());
        String suffix = "1zr" + getVerifyNumber(hash);
        return hash + suffix;
    }

    /**
     * 已获隐私授权时返回"", 否则返回缓存的或新生成的假iqid
     * @param context
     * @return IQID
     */
    public static synchronized String getOrGenerateIqid(Context context) {
        // Synchronized so that concurrent callers share one generated id. With consent it returns
        // "" without reading or changing any state.
        String finalIqid = "";
        if (!PrivacyApi.isAllowed()) {
            // 0. iqid 已经设置，直接返回
            if (!TextUtils.isEmpty(iqid)) {
                finalIqid = iqid;
            } else {
                // 1. SharedPreferences 仓库中是否有过记录
                String tempIqid = IqidStore.getFakeQyid(context);
                if (!TextUtils.isEmpty(tempIqid)) {
                    iqid = tempIqid;
                    finalIqid = iqid;
                } else {
                    // 2. 生成新的假iqid并保存
                    String buildTag = SystemUtils.getBuildTag();
                    String packageName = context.getPackageName();
                    String versionName = PackageInfoHelper.getVersionName(context);
                    String versionCode = PackageInfoHelper.getVersionCode(context);
                    // Joins the time, package name, version name, version code and build tag with
                    // "_", so every generation hashes a different text. The literal "0xf" and the
                    // check character are then appended to the hash.
                    String text = System.currentTimeMillis() + "_" + packageName + "_" + versionName + "_" + versionCode + "_" + buildTag;
                    String hash = HashUtils.hash(text);
                    String numMod = "0xf";
                    String verifyNum = getVerifyNumber(hash);
                    hash = hash + numMod + verifyNum;
                    iqid = hash;
                    IqidStore.setFakeQyid(context, iqid);
                    finalIqid = iqid;
                }
            }
        }
        return finalIqid;
    }

    /**
     * Not synchronized and not gated on consent. Returns "" when neither memory nor IqidStore
     * holds a fake id.
     */
    public static String getCachedIqid(Context context) {
        if (!TextUtils.isEmpty(iqid)) {
            return iqid;
        } else {
            String tempIqid = IqidStore.getFakeQyid(context);
            if (!TextUtils.isEmpty(tempIqid)) {
                iqid = tempIqid;
                return iqid;
            } else {
                return "";
            }
        }
    }

    /**
     * Clears both memory and the stored value, so the next call to getOrGenerateIqid without
     * consent generates a new id.
     */
    public static void clearIqid(Context context) {
        iqid = "";
        IqidStore.setFakeQyid(context, iqid);
    }

    /**
     * A null context returns false without caching. The first non-null call fixes the answer for
     * the rest of the process.
     */
    public static boolean isRefreshNeeded(Context context) {
        if (context == null) {
            return false;
        }
        switch (refreshMode) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                refreshMode = IqidStore.isFetchNeedRefresh(context) ? 1 : 0;
                break;
        }
        return refreshMode == 1;
    }

    /**
     * Each empty part becomes "0" before the parts are joined with "_" and encrypted; for example,
     * ("", "m", "a", "") becomes "0_m_a_0".
     */
    private static String buildDeviceKey(String mobileId, String macAddress, String androidId, String cuid) {
        String[] keys = new String[]{mobileId, macAddress, androidId, cuid};
        for (int i = 0; i < keys.length; i++) {
            if (TextUtils.isEmpty(keys[i])) {
                keys[i] = "0";
            }
        }
        return AesCodec.encryptBase64(keys[0] + "_" + keys[1] + "_" + keys[2] + "_" + keys[3]);
    }

    /**
     * Rejects empty values, "0", and anything longer than 32 characters.
     */
    private static boolean isInvalidId(String id) {
        return TextUtils.isEmpty(id) || TextUtils.equals(id, "0") || id.length() > 32;
    }

    // hash + 有效字段标志位 + "10" + 校验位
    private static String buildCheckedId(String imei, String mac, String androidId) {
        // Bits 2, 1 and 0 stand for imei, MAC and Android ID; each invalid input clears its bit
        // and is hashed as "0". For example, with imei and MAC invalid the flag becomes 7 & ~4 &
        // ~2 = 1, giving the hash, then toHexChar(1), then "10", then the check character.
        int flag = 0x07;
        if (isInvalidId(imei)) {
            imei = "0";
            flag &= ~(1 << 2);
        }
        if (isInvalidId(mac)) {
            mac = "0";
            flag &= ~(1 << 1);
        }
        if (isInvalidId(androidId)) {
            androidId = "0";
            flag &= ~(1 << 0);
        }
        String key = imei + "_" + mac + "_" + androidId;
        String hash = HashUtils.hash(key);
        String verify = getVerifyNumber(hash);
        String item = HashUtils.toHexChar(flag % 8); // flag is [0 - 7]
        String justFlag = "10";
        String verifyChar = item + justFlag + verify;
        return hash + verifyChar;
    }

    private static String buildSimpleId(String imei, String mac, String androidId) {
        // Same "0" substitution as buildCheckedId, but the joined key is encrypted instead of
        // hashed, and no flag or check character is added.
        if (isInvalidId(imei)) {
            imei = "0";
        }
        if (isInvalidId(mac)) {
            mac = "0";
        }
        if (isInvalidId(androidId)) {
            androidId = "0";
        }
        String key = imei + "_" + mac + "_" + androidId;
        return AesCodec.encryptBase64(key);
    }

    // 按权重 2,7,1 循环求和, 取 15 - sum % 16 的十六进制字符
    private static String getVerifyNumber(String key) {
        // For example, with key "AB": 65*2 + 66*7 = 592, 592 % 16 = 0, and 15 - 0 gives
        // toHexChar(15). The sum is never negative, so the value passed on stays within 0..15.
        int[] verifyMod = {2, 7, 1};
        int index = 0;
        long sum = 0;
        for (int i = 0; i < key.length(); i++) {
            char numChar = key.charAt(i);
            int cur = verifyMod[index++ % verifyMod.length];
            sum += cur * numChar;
        }
        sum %= 16;
        sum = 15 - sum;
        return HashUtils.toHexChar((int) sum);
    }

    /**
     * @return SDK版本号
     */
    public static String getSdkVersion() {
        return "3.3.1";
    }

    /**
     * The record serialized to ids.cfg. Ordering compares timestamps.
     */
    private static class DeviceInfo2 implements Comparable {
        /**
         * fromJson overwrites this with the stored "ver" value, which becomes 0 when the key is
         * missing.
         */
        private int version = 3;
        private String imei;
        private String macAddress;
        private String androidId;
        private String serial;
        private String cuid;
        private String deviceId;
        private String base64DeviceId;
        private String packageName;
        private String cloudId;
        private long timestamp;

        public String toString() {
            return "[imei: " + this.imei + ", mac_addr: " + this.macAddress + ", androidId: " + this.androidId + ", serial: " + this.serial + ", cuid: " + this.cuid + ", deviceId: " + this.deviceId + ", base64 deviceId: " + this.base64DeviceId + ", cloudId: " + this.cloudId + ", version: " + this.version + ", pkgName: " + this.packageName + ", timestamp: " + this.timestamp + "]";
        }

        public int compareTo(Object o) {
            return this.compareTimestamp(((DeviceInfo2) o));
        }

        public int compareTimestamp(DeviceInfo2 deviceId) {
            return (int) (this.timestamp - deviceId.timestamp);
        }

        /**
         * The JSON keys differ from the field names ("mac_addr", "deviceId_base", "ver",
         * "pkgName") and must match those read by fromJson.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("deviceId", this.deviceId);
                json.put("deviceId_base", this.base64DeviceId);
                json.put("cloudId", this.cloudId);
                json.put("imei", this.imei);
                json.put("mac_addr", this.macAddress);
                json.put("androidId", this.androidId);
                json.put("serial", this.serial);
                json.put("cuid", this.cuid);
                json.put("ver", this.version);
                json.put("pkgName", this.packageName);
                json.put("timestamp", this.timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        static DeviceInfo2 fromJson(String text) {
            if (TextUtils.isEmpty(text))
                return null;
            try {
                JSONObject json = new JSONObject(text);
                String deviceId = json.optString("deviceId");
                String deviceId_base = json.optString("deviceId_base");
                String cloudId = json.optString("cloudId");
                String imei = json.optString("imei");
                String macAddress = json.optString("mac_addr");
                String androidId = json.optString("androidId");
                String serial = json.optString("serial");
                String cuid = json.optString("cuid");
                int version = json.optInt("ver");
                String packageName = json.optString("pkgName");
                long timestamp = json.optLong("timestamp");
                // A record lacking the package name, deviceId or deviceId_base counts as absent,
                // so a new one is created. Other missing keys default to "" or 0.
                if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(deviceId_base)) {
                    return null;
                }
                DeviceInfo2 deviceInfo = new DeviceInfo2();
                deviceInfo.deviceId = deviceId;
                deviceInfo.base64DeviceId = deviceId_base;
                deviceInfo.cloudId = cloudId;
                deviceInfo.imei = imei;
                deviceInfo.macAddress = macAddress;
                deviceInfo.androidId = androidId;
                deviceInfo.serial = serial;
                deviceInfo.cuid = cuid;
                deviceInfo.version = version;
                deviceInfo.packageName = packageName;
                deviceInfo.timestamp = timestamp;
                return deviceInfo;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
