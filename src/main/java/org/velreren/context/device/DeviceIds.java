/*
 * Resolves and persists device identifiers and a derived qyId, with PrivacyApi deciding whether
 * real values may be used. Each getter reads a static in-memory cache, then shared preferences,
 * then stored files via readFromStorage, and only then asks the system, writing any fresh value
 * back to preferences and storage so later lookups stop early. generateQyId hashes sanitized IMEI,
 * Android ID and MAC parts joined by underscores and saves the result through saveQyId, which
 * fills the same cache getQyId reads. readFromStorage first takes a legacy file from a hidden
 * folder under Downloads, deleting it once read and copying its value into SecretSaver storage.
 */
package org.velreren.context.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;

import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.sp.CoreExceptionReporter;
import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.basecore.storage.StorageException;
import org.velreren.basecore.storage.StorageHelper;
import org.velreren.context.QyContext;
import org.velreren.video.DeviceIdProvider;
import com.velreren.baselib.privacy.PrivacyApi;
import com.velreren.baselib.privacy.PrivacyHelper;
import org.velreren.video.crypto.HashUtils;
import org.velreren.android.filecache.StringBuilderPool;
import org.velreren.android.filecache.StringUtils2;

public class DeviceIds {
    /**
     * Process-wide caches filled by the getters below; a cached "0" counts as a value, so once a
     * lookup falls back to "0" it is not retried while the process lives.
     */
    private static String imei;
    private static String macAddr;
    private static String androidId;
    private static String qyId;

    /**
     * Per-thread pool used by sanitizeHex; each thread gets its own StringBuilderPool from
     * initialValue, so threads do not share a builder.
     */
    private static final ThreadLocal<StringBuilderPool> hexBuilders = new ThreadLocal<StringBuilderPool>() {
        @Override
        protected StringBuilderPool initialValue() {
            return this.newBuilder();
        }

        protected StringBuilderPool newBuilder() {
            return new StringBuilderPool(32, "getHexString");
        }
    };

    // 为了支持stringBuilder的拆分要单独维持一个originIdBuilder
    private static final ThreadLocal<StringBuilderPool> originIdsBuilders = new ThreadLocal<StringBuilderPool>() {
        @Override
        protected StringBuilderPool initialValue() {
            return this.newBuilder();
        }

        protected StringBuilderPool newBuilder() {
            return new StringBuilderPool(64, "getOriginIds");
        }
    };

    /**
     * Ignores null or empty input. The in-memory copy is upper-cased while preferences and the
     * md5_qyid.txt file keep the case as given; readers upper-case again when they load it.
     */
    public static void saveQyId(Context context, String qyId) {
        if (!TextUtils.isEmpty(qyId)) {
            DebugLog.debug("QyContext_DeviceUtils", "saveQyIdV2:", qyId);
            DeviceIds.qyId = qyId.toUpperCase();
            SharedPreferenceUtils.putString(context, "md5_qyid", qyId);
            saveToStorage(context, qyId, "md5_qyid.txt");
        }
    }

    /**
     * Replaces only the in-memory qyId, without persisting or upper-casing; empty and "0" are
     * ignored so they cannot overwrite a known id.
     */
    public static void updateQyId(String qyId) {
        if (!TextUtils.isEmpty(qyId) && !TextUtils.equals("0", qyId)) {
            DebugLog.debug("QyContext_DeviceUtils", "update qyidv2 from " + DeviceIds.qyId + " to " + qyId);
            DeviceIds.qyId = qyId;
        }
    }

    /**
     * When PrivacyApi disallows access, a substitute id from DeviceIdProvider is returned and no
     * cache is touched. Otherwise the lookup order is memory, preferences, storage file, then
     * generation; a value found in the file is also copied back into preferences.
     */
    public static String getQyId(Context context) {
        if (!PrivacyApi.isAllowed()) {
            String fakeQyid = DeviceIdProvider.getOrGenerateIqid(context);
            DebugLog.warn("QyContext_DeviceUtils", "getQyIdV2:from fakeQyid: ", fakeQyid);
            return fakeQyid;
        } else {
            // Reading the static into a local keeps the emptiness check and the return on the same
            // value even if another thread changes the field in between.
            String _qyId = DeviceIds.qyId;
            if (!TextUtils.isEmpty(_qyId)) {
                DebugLog.verbose("QyContext_DeviceUtils", new Object[]{"getQyIdV2:from memory..."});
                return _qyId;
            } else {
                _qyId = SharedPreferenceUtils.getString(context, "md5_qyid", "");
                if (!TextUtils.isEmpty(_qyId)) {
                    DebugLog.verbose("QyContext_DeviceUtils", new Object[]{"getQyIdV2:from sp..."});
                    DeviceIds.qyId = _qyId.toUpperCase();
                    return DeviceIds.qyId;
                } else {
                    _qyId = readFromStorage(context, "md5_qyid.txt");
                    if (!TextUtils.isEmpty(_qyId)) {
                        DebugLog.verbose("QyContext_DeviceUtils", new Object[]{"getQyIdV2:from file..."});
                        DeviceIds.qyId = _qyId.toUpperCase();
                        SharedPreferenceUtils.putString(context, "md5_qyid", _qyId);
                        return DeviceIds.qyId;
                    } else {
                        // generateQyId already stores the id via saveQyId; the steps below only
                        // shape the returned copy, upper-casing it and dropping one trailing
                        // newline.
                        String aqyid = generateQyId(context);
                        DebugLog.verbose("QyContext_DeviceUtils", new Object[]{"getQyIdV2:generateQyIdBySelf..."});
                        aqyid = aqyid.toUpperCase();
                        if (!TextUtils.isEmpty(aqyid) && aqyid.endsWith("\n")) {
                            aqyid = aqyid.substring(0, aqyid.length() - 1);
                        }

                        DebugLog.debug("QyContext_DeviceUtils", "getQyIdV2:", aqyid);
                        return aqyid;
                    }
                }
            }
        }
    }

    /**
     * Builds the raw joined ids in the order imei_androidId_mac, each part sanitized and empty
     * parts replaced by "0"; for example an empty IMEI, Android ID "9f3c" and empty MAC give
     * "0_9f3c_0".
     */
    public static String getOriginIds(Context context) {
        // In debug builds the exception is only reported, not thrown, so callers still get a
        // result.
        if (DebugLog.isDebug()) {
            CoreExceptionReporter.report(new RuntimeException("aqyid should NOT use"));
        }

        if (!PrivacyApi.isAllowed()) {
            String fakeQyid = DeviceIdProvider.getOrGenerateIqid(context);
            DebugLog.error("QyContext_DeviceUtils", "getOriginIds: fakeQyid: " + fakeQyid);
            return fakeQyid;
        } else {
            String imei = getImei(context);
            String mac = getMacAddr(context);
            String androidId = getAndroidId(context);
            StringBuilderPool sb = originIdsBuilders.get();
            StringBuilder result = sb.acquire();
            if (TextUtils.isEmpty(imei)) {
                imei = "0";
            }

            if (TextUtils.isEmpty(mac)) {
                mac = "0";
            }

            if (TextUtils.isEmpty(androidId)) {
                androidId = "0";
            }

            return result.append(sanitizeHex(imei)).append("_").append(sanitizeHex(androidId)).append("_")
                    .append(sanitizeHex(mac)).toString();
        }
    }

    /**
     * Falls back from memory to the "imei" preference, then imei.txt, then QyContext.getImei; an
     * empty system value is stored as "0" in all three places.
     */
    private static String getImei(Context context) {
        if (!TextUtils.isEmpty(imei)) {
            DebugLog.verbose("QyContext_DeviceUtils", "getImeiV2 memory:", imei);
            return imei;
        } else {
            String _imei = SharedPreferenceUtils.getString(context, "imei", "");
            if (!TextUtils.isEmpty(_imei)) {
                imei = _imei;
                DebugLog.verbose("QyContext_DeviceUtils", "getImeiV2 sp:", _imei);
                return _imei;
            } else {
                _imei = readFromStorage(context, "imei.txt");
                if (!TextUtils.isEmpty(_imei)) {
                    imei = _imei;
                    DebugLog.verbose("QyContext_DeviceUtils", "getImeiV2 sd:", _imei);
                    return _imei;
                } else {
                    _imei = QyContext.getImei(context);
                    _imei = TextUtils.isEmpty(_imei) ? "0" : _imei;
                    imei = _imei;
                    SharedPreferenceUtils.putString(context, "imei", _imei);
                    saveToStorage(context, _imei, "imei.txt");
                    DebugLog.verbose("QyContext_DeviceUtils", "getImeiV2 api:", imei);
                    return imei;
                }
            }
        }
    }

    /**
     * A privacy block returns "" without caching, so the lookup runs again once unblocked.
     */
    private static String getMacAddr(Context context) {
        if (PrivacyApi.isPrivacyBlocked(context)) {
            return "";
        } else if (!TextUtils.isEmpty(macAddr)) {
            DebugLog.verbose("QyContext_DeviceUtils", "getMacAddrV2 memory:", macAddr);
            return macAddr;
        } else {
            String _macAddr = SharedPreferenceUtils.getString(context, "macaddr", "");
            if (!TextUtils.isEmpty(_macAddr)) {
                macAddr = _macAddr;
                DebugLog.verbose("QyContext_DeviceUtils", "getMacAddrV2 sp:", macAddr);
                return macAddr;
            } else {
                _macAddr = readFromStorage(context, "mac.txt");
                if (!TextUtils.isEmpty(_macAddr)) {
                    macAddr = _macAddr;
                    DebugLog.verbose("QyContext_DeviceUtils", "getMacAddrV2 sd:", macAddr);
                    return macAddr;
                } else {
                    // get mac
                    String apiMacAddress = QyContext.getMacAddress(context);
                    DebugLog.verbose("QyContext_DeviceUtils", "apiMacAddr system api:", apiMacAddress);
                    // An empty system value or one listed in PrivacyApi.FAKE_MAC_ADDRESSES is
                    // recorded as "0", and that "0" is then persisted like a real address.
                    if (!TextUtils.isEmpty(apiMacAddress)) {
                        if (!PrivacyApi.FAKE_MAC_ADDRESSES.contains(apiMacAddress)) {
                            _macAddr = apiMacAddress;
                        } else {
                            _macAddr = "0";
                            macAddr = "0";
                        }
                    } else {
                        _macAddr = "0";
                        macAddr = "0";
                    }

                    macAddr = _macAddr;
                    DebugLog.verbose("QyContext_DeviceUtils", "getMacAddrV2 api:", macAddr);
                    SharedPreferenceUtils.putString(context, "macaddr", macAddr);
                    saveToStorage(context, _macAddr, "mac.txt");
                    return macAddr;
                }
            }
        }
    }

    private static String getAndroidId(Context context) {
        if (!TextUtils.isEmpty(androidId)) {
            DebugLog.verbose("QyContext_DeviceUtils", "getAndroidIdV2 memory:", androidId);
            return androidId;
        } else {
            String tempAndroidId = SharedPreferenceUtils.getString(context, "android_id", "");
            // A stored "0" gets one more system lookup per call; if it yields a real id,
            // resolveAndroidId persists it, otherwise "0" is kept and cached in memory.
            if ("0".equals(tempAndroidId)) {
                tempAndroidId = resolveAndroidId(context, tempAndroidId);
            }

            if (!TextUtils.isEmpty(tempAndroidId)) {
                androidId = tempAndroidId;
                DebugLog.verbose("QyContext_DeviceUtils", "getAndroidIdV2 sp:", tempAndroidId);
                return tempAndroidId;
            } else {
                tempAndroidId = readFromStorage(context, "android.txt");
                if (!TextUtils.isEmpty(tempAndroidId)) {
                    androidId = tempAndroidId;
                    DebugLog.verbose("QyContext_DeviceUtils", "getAndroidIdV2 sd:", tempAndroidId);
                    return tempAndroidId;
                } else {
                    // Reached only when preferences and storage are both empty; an empty system
                    // result is saved as "0".
                    tempAndroidId = PrivacyApi.getAndroidId(context);
                    tempAndroidId = TextUtils.isEmpty(tempAndroidId) ? "0" : tempAndroidId;
                    androidId = tempAndroidId;
                    SharedPreferenceUtils.putString(context, "android_id", tempAndroidId);
                    saveToStorage(context, tempAndroidId, "android.txt");
                    DebugLog.verbose("QyContext_DeviceUtils", "getAndroidIdV2 api:", androidId);
                    return androidId;
                }
            }
        }
    }

    /**
     * Returns the input unchanged unless context is non-null, the input is "0", and PrivacyApi
     * gives a non-empty id other than "0".
     */
    private static String resolveAndroidId(Context context, String tempAndroidId) {
        if (context != null && "0".equals(tempAndroidId)) {
            String androidId = PrivacyApi.getAndroidId(context);
            if (!TextUtils.isEmpty(androidId) && !"0".equals(androidId)) {
                tempAndroidId = androidId;
                SharedPreferenceUtils.putString(context, "android_id", androidId);
                saveToStorage(context, androidId, "android.txt");
            }
        }

        return tempAndroidId;
    }

    private static String generateQyId(Context context) {
        String _imei = null;
        // From Android M (API 23) on, the IMEI slot is fixed at "0", so there the hash depends
        // only on the MAC and the Android ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _imei = "0";
        } else {
            _imei = getImei(context);
        }

        // The MAC comes from PrivacyHelper rather than getMacAddr, so the "macaddr" preference and
        // mac.txt are not consulted here.
        String _macAddr = PrivacyHelper.getWhiteMacAddress(context);
        String _androidId = getAndroidId(context);
        StringBuilder sBuilder = new StringBuilder();
        String imeiPart = (TextUtils.isEmpty(_imei)) ? "0" : _imei;
        String macPart = (TextUtils.isEmpty(_macAddr)) ? "0" : _macAddr;
        String androidIdPart = (TextUtils.isEmpty(_androidId)) ? "0" : _androidId;
        String aqyid = HashUtils.hash(sBuilder.append(sanitizeHex(imeiPart)).append("_")
                .append(sanitizeHex(androidIdPart)).append("_").append(sanitizeHex(macPart)).toString());
        saveQyId(context, aqyid);
        return aqyid;
    }

    /**
     * Replaces every character outside 0-9, A-F and a-f with 'Z' and keeps the length; "a1:b2"
     * becomes "a1Zb2".
     */
    private static String sanitizeHex(String id) {
        StringBuilderPool hexBuilder = hexBuilders.get();
        StringBuilder sb = hexBuilder.acquire();

        for (int i = 0; i < id.length(); ++i) {
            char c = id.charAt(i);
            if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && (c < 'a' || c > 'f')) {
                c = 'Z';
            }

            sb.append(c);
        }

        return sb.toString();
    }

    private static void saveToStorage(Context context, String dataStr, String fileName) {
        SecretSaver.saveSecretToSdcard(context, fileName, dataStr);
    }

    /**
     * The legacy file in the ids directory wins: when it holds a value other than "0", that value
     * is copied into SecretSaver storage; when StringUtils2.isNullString rejects it, SecretSaver
     * storage is read instead. Null or empty results come back as "".
     */
    private static String readFromStorage(Context context, String fileName) {
        String dataStr = readFromIdsDir(context, fileName);
        if (StringUtils2.isNullString(dataStr)) {
            dataStr = SecretSaver.loadSecretFromSdcard(context, fileName);
        } else if (!"0".equals(dataStr)) {
            SecretSaver.saveSecretToSdcard(context, fileName, dataStr);
        }

        return !TextUtils.isEmpty(dataStr) ? dataStr : "";
    }

    private static String readFromIdsDir(Context context, String fileName) {
        // Reads happen only when WRITE_EXTERNAL_STORAGE is granted and
        // storage is not scoped; otherwise the result is "".
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            File dir = null;

            try {
                if (!StorageHelper.isScopedStorage()) {
                    dir = StorageHelper.getPublicDirectory(context, Environment.DIRECTORY_DOWNLOADS);
                }
            } catch (StorageException e) {
                return "";
            }

            if (dir == null) {
                return "";
            }

            // Looks for fileName inside a ".ids" folder in the public Downloads directory.
            File idsDir = new File(dir, ".ids");
            if (idsDir.exists()) {
                File imeiFile = new File(idsDir, fileName);
                if (imeiFile.exists()) {
                    String dataStr = FileStore.readFileText(context, imeiFile);
                    // The file is deleted right after reading, even when its text is empty, so
                    // each legacy file is consumed at most once.
                    imeiFile.delete();
                    if (!TextUtils.isEmpty(dataStr)) {
                        return dataStr;
                    }
                }
            }
        }

        return "";
    }
}
