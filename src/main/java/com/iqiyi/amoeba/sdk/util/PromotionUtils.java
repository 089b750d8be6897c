/*
 * Holds this user's promotion state in a process-wide singleton backed by a small JSON file: its
 * own key, the key it was invited with, the inviter keys it has collected and whether it has
 * exchanged. The constructor loads that file, or seeds fresh values and writes them at once, and
 * every mutator rewrites the whole file through saveToFile. setAppContext supplies the fallback
 * context used when the service is not running, so in that case it needs to be called before the
 * first getInstance.
 */
package com.iqiyi.amoeba.sdk.util;

import android.content.Context;

import com.iqiyi.amoeba.common.apkchannel.PromotionUtil;
import com.iqiyi.amoeba.common.stats.DeviceInfo2;
import com.iqiyi.amoeba.common.log.AlogLogger;
import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StoragePaths;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionUtils {
    private String filePath;
    private String selfKey;
    private String inviteeKey;
    private ArrayList<String> inviterKeys;
    private boolean exchanged;
    private int exchangedType;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile PromotionUtils instance;
    /**
     * Read only while seeding fresh state, when AmoebaService has no context.
     */
    private static Context appContext;

    /**
     * 设置 context
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * 单例用于生成 PromotionUtils 对象
     *
     * @return instance
     */
    public static PromotionUtils getInstance() {
        if (instance == null) {
            synchronized (PromotionUtils.class) {
                if (instance == null) {
                    instance = new PromotionUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化相关字段，如果存在本地文件则读取，如果不存在使用默认值
     */
    private PromotionUtils() {
        this.filePath = StoragePaths.getFilesDir() + ".promotion";
        this.selfKey = "";
        this.inviterKeys = new ArrayList<>();
        this.inviteeKey = "";
        this.exchanged = false;
        this.exchangedType = 0;
        boolean isValidInfo = false;
        File file = new File(this.filePath);

        // Only files between 1 byte and 1 MiB are parsed; anything else, a parse error or a
        // missing key falls through to fresh defaults.
        if (file.exists() && file.length() > 0 && file.length() < 1024 * 1024) {
            try {
                String jsonStr = MediaFileUtils.readText(file);
                JSONObject jsonObject = new JSONObject(jsonStr);
                // All five keys must be present, and a file written by saveToFile always has them.
                if (jsonObject.has("self") && jsonObject.has("inviter") && jsonObject.has("invitee") && jsonObject.has("exchanged") && jsonObject.has("exchanged_type")) {
                    this.selfKey = jsonObject.getString("self");
                    JSONArray inviterArray = jsonObject.getJSONArray("inviter");
                    for (int idx = 0; idx < inviterArray.length(); idx++) {
                        inviterKeys.add(inviterArray.getString(idx));
                    }
                    this.inviteeKey = jsonObject.getString("invitee");
                    this.exchanged = jsonObject.getBoolean("exchanged");
                    this.exchangedType = jsonObject.getInt("exchanged_type");
                    AlogLogger.debug("AMB_PROM_PromotionUtils", "load invinviteeKey: " + inviteeKey + "， exchanged " + exchanged + ", exchangedType " + exchangedType);
                    isValidInfo = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isValidInfo) {
            // Fresh state takes the device id as the self key and the install's promotion key as
            // the invitee key, with an empty string in place of null. It is written straight away,
            // so later loads read it from the file.
            this.selfKey = DeviceInfo2.getQiyiId();

            Context context = AmoebaService.getContext();
            if (context == null) {
                context = appContext;
            }

            inviteeKey = PromotionUtil.getPromotionKey(context);
            if (inviteeKey == null) {
                inviteeKey = "";
            }
            exchanged = false;
            saveToFile();

            AlogLogger.debug("AMB_PROM_PromotionUtils", "init with: " + context + ", selfKey " + selfKey + ", inviteeKey " + inviteeKey);
        }
    }

    /**
     * 已添加 inviter 数量
     *
     * @return inviterKeys.size
     */
    public int getInviterCount() {
        // This count is what PromotionRules compares with the monthly point threshold.
        return this.inviterKeys.size();
    }

    /**
     * 获取自己的 selfKey
     */
    public String getSelfKey() {
        return this.selfKey;
    }

    /**
     * 获取自己被邀请来的码
     *
     * @return inviteKey
     */
    public String getInviteeKey() {
        return this.inviteeKey;
    }

    /**
     * 根据本地缓存判断自己是否已经兑换
     *
     * @return exchanged
     */
    public boolean isExchanged() {
        return this.exchanged;
    }

    /**
     * 获取自己兑换类型
     *
     * @return exchangedType
     */
    public int getExchangedType() {
        return this.exchangedType;
    }

    /**
     * 标记已兑换，同时标记兑换类型（月兑换/季兑换）
     * 写入文件，记录标记
     */
    public void markExchanged(int exchangedType) {
        this.exchanged = true;
        this.exchangedType = exchangedType;
        saveToFile();
    }

    /**
     * 将 inviterKey 添加到自己本地的 inviterKeys 列表中
     * 写入文件，记录
     *
     * @param selfKey, inviterKey
     *
     * @return boolean
     */
    public boolean addInviter(String selfKey, String inviterKey) {
        // A key for a different user is refused, and an inviter already in the list is not added
        // again, so repeated calls return false and leave the file untouched.
        if (!selfKey.equals(this.selfKey)) {
            return false;
        }
        if (!this.inviterKeys.contains(inviterKey)) {
            this.inviterKeys.add(inviterKey);
            saveToFile();
            AlogLogger.debug("AMB_PROM_PromotionUtils", "append Inviter: " + inviterKey);

            return true;
        }
        return false;
    }

    /**
     * 写入到本地
     */
    private void saveToFile() {
        // Rewrites the full state rather than a change, and a failed write is only printed, so
        // memory and file can differ until the next save.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("self", this.selfKey);

            JSONArray inviterArray = new JSONArray();
            for (String inviterKey : inviterKeys) {
                inviterArray.put(inviterKey);
            }
            jsonObject.put("inviter", inviterArray);

            jsonObject.put("invitee", this.inviteeKey);
            jsonObject.put("exchanged", this.exchanged);
            jsonObject.put("exchanged_type", this.exchangedType);
            MediaFileUtils.writeText(new File(this.filePath), jsonObject.toString());
            AlogLogger.debug("AMB_PROM_PromotionUtils", "updateFile, inviterKeys size is updated to " + inviterKeys.size() + ", exchanged is " + exchanged + " " + exchangedType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
