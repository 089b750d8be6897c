/*
 * Resolves the qyId by trying a chain of sources in order: the privacy gate, the in-memory copy, a
 * one-time regeneration when DeviceIdProvider.isRefreshNeeded asks for it, the "qyid_v1"
 * preference, the legacy "QIYI_QIYIID" preference, and finally a freshly produced id. storeQyId
 * writes both the static field and "qyid_v1", so once a valid id is stored, later calls return it
 * from memory. Empty or "0" values are never stored by any of the writers, though the last step
 * can still return one to the caller. Without privacy consent, a fake id from DeviceIdProvider is
 * returned and nothing here is written.
 */
package org.velreren.context.device;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.velreren.android.filecache.StringUtils2;
import com.velreren.baselib.privacy.PrivacyApi;
import org.velreren.android.debuglog.DebugLog;
import org.velreren.basecore.log.CoreLogSink;
import org.velreren.basecore.sp.SharedPreferenceUtils;
import org.velreren.context.QyContext;
import org.velreren.context.config.WeChatConfig;
import org.velreren.video.DeviceIdFacade;
import org.velreren.video.DeviceIdProvider;

/**
 * QyId获取策略:
 * 1. 按需重新生成QyId [pre_u, qyIdRefreshed]
 * 2. 内存
 * 3. SP文件
 * 4. getDeviceId
 */
public class QyIdUtils {
    private static String reservedA = "";
    private static String reservedB = "";
    private static String reservedC = "";

    /**
     * In-memory copy of the id. An empty value makes getQyId fall through to the refresh and
     * preference lookups.
     */
    private static String qyId = "";
    /**
     * Set only after a regeneration yields a usable id. This limits the refresh branch in getQyId
     * to one successful run per process, even if isRefreshNeeded keeps returning true.
     */
    private static boolean qyIdRefreshed = false;

    /**
     * Repeats storeQyId's guard so that a rejected value is neither stored nor logged.
     */
    private static void saveQyId(Context context, String qyId) {
        if (StringUtils2.isNullString(qyId) || TextUtils.equals("0", qyId)) {
            return;
        }
        storeQyId(context, qyId);
        DebugLog.verbose("QyContext_QyIdUtils", "saveQiyiId: ", qyId);
    }

    /**
     * Updates memory first, then the "qyid_v1" preference. Values rejected by
     * StringUtils2.isNullString, or equal to "0", leave both untouched.
     */
    private static void storeQyId(Context context, String qyId) {
        if (StringUtils2.isNullString(qyId) || TextUtils.equals("0", qyId)) {
            return;
        }
        QyIdUtils.qyId = qyId;
        SharedPreferenceUtils.putString(context, "qyid_v1", qyId);
    }

    /**
     * Changes only the in-memory copy, and "qyid_v1" keeps its old value. After a process restart,
     * getQyId reads the preference again unless something else has stored the new id.
     */
    public static void updateQyId(String qyId) {
        if (!TextUtils.isEmpty(qyId) && !TextUtils.equals("0", qyId)) {
            DebugLog.debug("QyContext_QyIdUtils", "update qyid from " + QyIdUtils.qyId + " to " + qyId);
            QyIdUtils.qyId = qyId;
        }
    }

    /**
     * Synchronized so that concurrent first callers cannot both run the regeneration and send two
     * refresh reports.
     */
    public static synchronized String getQyId(Context context) {
        /*
         * 未获隐私授权时直接返回假qyid,
         * 不写入内存与sp
         */
        if (!PrivacyApi.isAllowed()) {
            String fakeQyid = DeviceIdProvider.getOrGenerateIqid(context);
            DebugLog.error("QyContext_QyIdUtils", "getQiyiId:from fakeQyid: ", fakeQyid);
            return fakeQyid;
        }
        // 从缓存的内存变量查找
        String memQyid = QyIdUtils.qyId;
        if (!TextUtils.isEmpty(memQyid)) {
            DebugLog.verbose("QyContext_QyIdUtils", "getQiyiId:from memory: ", memQyid);
            return memQyid;
        }

        // The old "qyid_v1" value is copied to "pre_u" before generateQyId overwrites "qyid_v1"
        // through saveQyId. If the generated id is empty or "0", qyIdRefreshed stays false and the
        // lookup continues with the preference values below.
        if (!qyIdRefreshed && DeviceIdProvider.isRefreshNeeded(context)) {
            String preQyId = SharedPreferenceUtils.getString(context, "qyid_v1", "");
            //暂存老的qyId
            SharedPreferenceUtils.putString(context, "pre_u", preQyId);

            //重新生成qyid
            String newQyid = generateQyId(context, "");

            if (DebugLog.isDebug()) {
                DebugLog.warn("QyContext_QyIdUtils", "getQiyiId: generate newQyid: ", newQyid, " ; oldQyid: ", preQyId);
            }
            if (!TextUtils.isEmpty(newQyid) && !TextUtils.equals("0", newQyid)) {
                qyIdRefreshed = true;
                Map<String, String> params = new HashMap();
                params.put("newQyid", newQyid);
                params.put("oldQyid", preQyId);
                params.put("process", QyContext.getCurrentProcessName(QyContext.getAppContext()));
                // "repeat" is "1" when the regenerated id equals the previous one; for example,
                // old "abc" and new "abc" report "1".
                params.put("repeat", newQyid.equals(preQyId) ? "1" : "0");
                CoreLogSink.report("refreshQyid", params);
                return newQyid;
            }
        }

        // 从sp文件中获取
        String spQyid = SharedPreferenceUtils.getString(context, "qyid_v1", "");
        if (!TextUtils.isEmpty(spQyid) && !TextUtils.equals("0", spQyid)) {
            DebugLog.verbose("QyContext_QyIdUtils", "getQiyiId:from new sp file: ", spQyid);
            QyIdUtils.qyId = spQyid;
            return spQyid;
        }
        // 从旧sp文件中获取
        String oldQyid = SharedPreferenceUtils.getString(context, "QIYI_QIYIID", "");
        if (!TextUtils.isEmpty(oldQyid) && !TextUtils.equals("0", oldQyid)) {
            DebugLog.verbose("QyContext_QyIdUtils", "getQiyiId:from old sp file: ", oldQyid);
            QyIdUtils.qyId = oldQyid;
            return oldQyid;
        }

        // When the readiness check passes, an id from generateLegacyDeviceId is stored. That id
        // includes the current time, so it differs on every call. Otherwise the device id is taken
        // and persisted through generateQyId.
        if (WeChatConfig.isReady()) {
            String newQyid = DeviceIdProvider.generateLegacyDeviceId(context);
            DebugLog.verbose("QyContext_QyIdUtils", "getQiyiId: apply new user algorithm: ", newQyid);
            storeQyId(context, newQyid);
            return newQyid;
        } else {
            return generateQyId(context, oldQyid);
        }
    }

    /**
     * Takes DeviceIdFacade.getDeviceId, which is the fake iqid when consent is missing, and
     * persists it through saveQyId. An empty or "0" result is returned to the caller but not
     * stored. The oldQyid argument is not read.
     */
    private static String generateQyId(Context context, String oldQyid) {
        String qyId = DeviceIdFacade.getDeviceId(context);
        DebugLog.verbose("QyContext_QyIdUtils", "getQiyiId: use iqsdk biqid: ", qyId);
        saveQyId(context, qyId);
        return qyId;
    }

}
