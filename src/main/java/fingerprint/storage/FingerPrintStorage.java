/*
 * Reads a saved dfp back from a file or from preferences, optionally rejecting one that has
 * expired, and puts what it finds into IdentityCache. readDfpFromFile decodes a Base64 line into
 * JSON and hands it to parseDfp. readDfpFromPrefs parses the semicolon-joined value that
 * DfpSaveCallback writes, falling back to older separate keys. Each path returns the dfp, or null
 * when nothing usable is found, and throws SignException when checkExpired is set and the stored
 * values are expired.
 */
package fingerprint.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.fingerprint.device.FingerPrintUtils;
import app.fingerprint.device.IdentityCache;
import app.fingerprint.device.StringChecks;
import fingerprint.store.prefs.PrefsStore;
import fingerprint.error.SignException;

import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintStorage {

    /**
     * Every read returns null at once when this is null.
     */
    public Context context;

    public FingerPrintStorage(Context context) {
        this.context = context;
    }
    /**
     * 先从fingerprint主文件中读取，如果不存在，则从finger目录中读取
     */
    public String readDfpFromFile(boolean checkExpired) throws SignException {
        if (context == null) {
            return null;
        }
        // The files/fingerprint file is tried first; files/finger/fingerprint, where
        // DfpSaveCallback writes, is used only when the first is absent.
        File fpFile = new File(context.getFilesDir(), "fingerprint");
        if (!fpFile.exists()) {
            // fingerprint 主文件不存在，从finger目录下读取fingerprint
            fpFile = new File(context.getFilesDir() + File.separator + "finger", "fingerprint");
            if (!fpFile.exists()) {
                //如果从主文件和finger文件下都读不到，则返回null
                return null;
            }
        }
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {
            fileReader = new FileReader(fpFile);
            reader = new BufferedReader(fileReader);
            // Only the first line is read, matching the single-line NO_WRAP encoding; an empty
            // line falls through to null.
            String encodeFp = reader.readLine();
            if (FingerPrintUtils.isNotNullOrEmpty(encodeFp)) {
                byte[] fpBytes = Base64.decode(encodeFp, Base64.NO_WRAP);
                return parseDfp(new String(fpBytes), checkExpired);
            }
        } catch (IOException e) {
            // IOExceptions are logged and give null; a SignException from parseDfp passes out
            // after the finally block closes the readers.
            FpDebugLog.log("fpa", "Read file exception: ", e.getMessage());
        } finally {
            try {
                if (null != fileReader) {
                    fileReader.close();
                }
            } catch (IOException e) {
                FpDebugLog.log("fpa", "Read fingerprint from file failed, IOException e : ", e.getMessage());
            }

            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                FpDebugLog.log("fpa", e.getMessage());
            }

        }
        return null;
    }

    /**
     * 先从新版本的kv中读取，如果不存在，则读取老版本的kv
     */
    public String readDfpFromPrefs(boolean checkExpired) throws SignException {

        if (context == null) {
            return null;
        }
        String fingerprint = PrefsStore.instance.get(context, "SP_KEY_NEW_FP", null);
        String dfp, expireAt, ttl;
        long lastUpdateTime = 0;
        if (FingerPrintUtils.isNotNullOrEmpty(fingerprint)) {
            // Expects at least four fields in the order dfp;expireAt;ttl;time; with fewer, the
            // indexing throws ArrayIndexOutOfBoundsException.
            String[] fps = fingerprint.split(";");
            dfp = fps[0];
            expireAt = fps[1];
            ttl = fps[2];
            String lastUpdateTimeStr = fps[3];
            // An unparsable time is ignored and leaves lastUpdateTime at 0.
            if (!StringChecks.isNullString(lastUpdateTimeStr)) {
                try {
                    lastUpdateTime = Long.parseLong(lastUpdateTimeStr);
                } catch (NumberFormatException exception) {
                }
            }
        } else {
            // 读取老版本
            dfp = PrefsStore.instance.get(context, "DFP_DEV_FP", null);
            expireAt = PrefsStore.instance.get(context, "DFP_FP_EXP_TIME", null);
            ttl = PrefsStore.instance.get(context, "DFP_TTL", null);
            // Defaults to "0", so a missing legacy time parses to 0.
            String lastUpdateTimeStr = PrefsStore.instance.get(context, "DFP_LAST_GET_TIME", "0");
            if (!StringChecks.isNullString(lastUpdateTimeStr)) {
                try {
                    lastUpdateTime = Long.parseLong(lastUpdateTimeStr);
                } catch (NumberFormatException exception) {
                }
            }
        }
        if (FingerPrintUtils.isNotNullOrEmpty(dfp)) {
            // 检查是否过期
            if (checkExpired && FingerPrintUtils
                    .isExpired(ttl, expireAt, lastUpdateTime, 3600000L)) {
                throw new SignException("FingerPrint is expired");
            }
            // Unlike DfpSaveCallback, this path does not restore smid.
            IdentityCache.dfp = dfp;
            IdentityCache.expireAt = expireAt;
            IdentityCache.ttl = ttl;
            IdentityCache.updateTime = lastUpdateTime;
            return dfp;
        }
        return null;
    }

    /**
     * 解析dfp，并检查是否过期
     */
    public final String parseDfp(String fingerprint, boolean checkExpired) throws SignException {
        if (TextUtils.isEmpty(fingerprint)) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(fingerprint);
            // optString yields an empty string and optLong yields 0 for missing keys, so JSON
            // without a dfp returns null instead of throwing.
            String dfp = jSONObject.optString("dfp");
            String expireAt = jSONObject.optString("exp_time");
            String ttl = jSONObject.optString("ttl");
            long lastUpdateTime = jSONObject.optLong("last_time");
            if (!TextUtils.isEmpty(dfp)) {
                // 检查是否过期
                if (checkExpired && FingerPrintUtils
                        .isExpired(ttl, expireAt, lastUpdateTime, 3600000L)) {
                    throw new SignException("FingerPrint is expired");
                }
                IdentityCache.dfp = dfp;
                IdentityCache.expireAt = expireAt;
                IdentityCache.ttl = ttl;
                IdentityCache.updateTime = lastUpdateTime;
                return dfp;
            }
        } catch (JSONException e) {
            FpDebugLog.log("fpa", e.getMessage());
        }
        return null;
    }
}
