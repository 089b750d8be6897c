/*
 * Resolves a device identifier through a lazily created singleton that caches the result in an
 * IdNodes field. It searches a fixed chain of sources: the in-memory value, then JSON node records
 * from base_core_file or external storage, then the qyid_v1 entry, then QIYI_QIYIID in
 * default_sharePreference, then a qyid_v1.txt file via IdFileStorage. Only a hit on that external
 * file is written back into the store. When all sources fail, the device id from DeviceIdProvider
 * is cached and returned.
 */
package org.velreren.video.id;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.DeviceIdProvider;
import org.velreren.video.device.helper.IqidStore;

public class QiyiIdManager {
    private QiyiIdManager() {
    }

    /**
     * The holder class delays creating the singleton until instance() first runs, and class
     * initialization makes that creation happen once.
     */
    private static class InstanceHolder {
        private static QiyiIdManager instance = new QiyiIdManager();
    }

    private static QiyiIdManager instance() {
        return InstanceHolder.instance;
    }

    public static String getQiyiId(Context context) {
        return instance().getOrCreateId(context);
    }

    /**
     * The fallback device id is kept only in memory and never persisted here, so a new process
     * repeats the whole search.
     */
    private String getOrCreateId(Context context) {
        String qyid = readStoredId(context);
        if (isValidId(qyid)) {
            return qyid;
        }
        // 未找到则取设备id
        nodes.qyid = DeviceIdProvider.getDeviceIdCompat(context);
        return nodes.qyid;
    }

    /**
     * Each hit is copied into nodes.qyid so the next call returns at the first check.
     */
    private String readStoredId(Context context) {
        // 读取缓存
        if (isValidId(nodes.qyid)) {
            return nodes.qyid;
        }
        IdNodes read = readIdNodes(context);
        if (read != null) {
            // merge keeps a non-empty cached qyid but always takes the other three fields from the
            // record read.
            nodes.merge(read);
            if (isValidId(nodes.qyid)) {
                return nodes.qyid;
            }
        }
        // 以qyid_v1为key获取设备id
        String qyid_v1 = readBaseCoreId(context, "qyid_v1");
        if (isValidId(qyid_v1)) {
            nodes.qyid = qyid_v1;
            return qyid_v1;
        }
        // 以QIYI_QIYIID为key获取设备id
        String qiyiId = readPrefId(context, "QIYI_QIYIID");
        if (isValidId(qiyiId)) {
            nodes.qyid = qiyiId;
            return qiyiId;
        }
        // 尝试读取外部存储
        String readId = getStorage().readId(context, "qyid_v1.txt");
        if (!TextUtils.isEmpty(readId)) {
            nodes.qyid = readId;
            // 回写
            writePrefId(context, "qyid_nodes", nodes.toString());
            return readId;
        }
        return "";
    }

    /**
     * Returns a record only when its qyid passes isValidId, and the base_core_file copy wins over
     * the external one.
     */
    private IdNodes readIdNodes(Context context) {
        // 优先从BaseCoreFile文件中读取
        String text = readBaseCoreId(context, "qyid_nodes");
        IdNodes key = parseIdNodes(text);
        if (key != null && isValidId(key.qyid)) {
            return key;
        }
        // 从外部存储中获取
        String ids = getStorage().readId(context, "qyid_nodes")
;
        IdNodes storage = parseIdNodes(ids);
        if (storage != null && isValidId(storage.qyid)) {
            return storage;
        }
        return null;
    }

    /**
     * Null, empty and "0" all count as missing.
     */
    private static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && !TextUtils.equals(id, "0");
    }

    /**
     * Malformed JSON is logged and yields null, the same result as a record without a usable qyid.
     */
    private IdNodes parseIdNodes(String json) {
        if (isValidId(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                IdNodes node = new IdNodes(obj);
                if (isValidId(node.qyid)) {
                    return node;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Created on first use and then reused.
     */
    private IdFileStorage getStorage() {
        if (storage == null) {
            storage = new IdFileStorage();
        }
        return storage;
    }

    private String readPrefId(Context context, String key) {
        return IqidStore.getValue(context, "default_sharePreference", key);
    }

    private String readBaseCoreId(Context context, String key) {
        return IqidStore.getValue(context, getBaseCoreFileName(), key);
    }

    private void writePrefId(Context context, String key, String value) {
        IqidStore.setValue(context, getBaseCoreFileName(), key, value);
    }

    /**
     * Names the IqidStore file shared by the base-core reads and the write-back.
     */
    private String getBaseCoreFileName() {
        return "base_core_file";
    }

    /**
     * In-memory cache for the singleton; it starts with every field set to "".
     */
    private QiyiIdManager.IdNodes nodes = new QiyiIdManager.IdNodes();
    private IdFileStorage storage = null;

    private static class IdNodes {
        String qyid = "";
        String imei = "";
        String macAddrMd5 = "";
        String openUdid = "";

        IdNodes() {
        }

        /**
         * optString gives "" for a missing key, so partial JSON still builds a record.
         */
        IdNodes(JSONObject o) {
            qyid = o.optString("qyid");
            imei = o.optString("imei");
            macAddrMd5 = o.optString("macAddrMd5");
            openUdid = o.optString("openUdid");
        }

        /**
         * For example, a cached qyid "abc" merged with a record whose qyid is "xyz" keeps "abc".
         */
        void merge(IdNodes dst) {
            if (TextUtils.isEmpty(this.qyid)) {
                this.qyid = dst.qyid;
            }
            imei = dst.imei;
            macAddrMd5 = dst.macAddrMd5;
            openUdid = dst.openUdid;
        }

        /**
         * The JSON keys match the ones read by the JSONObject constructor, so the output parses
         * back into an equal node. A JSONException is logged, and whatever was put before it is
         * returned.
         */
        @Override
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("qyid", qyid);
                obj.put("imei", imei);
                obj.put("macAddrMd5", macAddrMd5);
                obj.put("openUdid", openUdid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }
    }
}
