/*
 * Handles the response of a non-daily dfp request by clearing DfpRequester.requesting, storing the
 * returned dfp and then reporting to the caller's callback. The dfp is kept in three forms: in
 * IdentityCache memory, in preferences as a semicolon-joined string, and as a Base64 JSON file
 * under files/finger. These are the forms FingerPrintStorage reads back. Failures go through the
 * owning DfpRequester's notifyFailure.
 */
package fingerprint.request;

import android.content.Context;
import android.util.Base64;

import app.fingerprint.device.FingerPrintUtils;
import app.fingerprint.device.IdentityCache;
import fingerprint.store.prefs.PrefsStore;
import fingerprint.cloud.FingerPrintHttp;
import fingerprint.model.DfpResult;
import fingerprint.storage.FingerPrintStorage;

import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.pingback.FingerPrintPingBackManager;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpSaveCallback implements FingerPrintHttp.ResultCallback2<DfpResult> {

    public final Context context;

    public final Callback callback;

    public final DfpRequester owner;

    public DfpSaveCallback(DfpRequester dfpRequester, Context context, Callback callback) {
        this.owner = dfpRequester;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(DfpResult data) {
        // 重置请求信息
        DfpRequester.requesting = false;
        // Without a context nothing is saved, but the callback below still receives the dfp when
        // data is present.
        if (context != null && data != null) {
            FpDebugLog.log("保存dfp:" + data.dfp);
            IdentityCache.dfp = data.dfp;
            IdentityCache.expireAt = data.expireAt;
            IdentityCache.ttl = data.ttl;
            // One timestamp is used for memory, preferences and file, so all three copies agree on
            // the last update time.
            long currentTimeMillis = System.currentTimeMillis();
            IdentityCache.updateTime = currentTimeMillis;
            IdentityCache.smid = data.smid;
            FingerPrintStorage storage = new FingerPrintStorage(context);
            if (storage.context != null) {
                // The field order dfp;expireAt;ttl;time matches the indexes readDfpFromPrefs
                // splits out, e.g. values a, b, c and 1000 give "a;b;c;1000".
                String fingerprint = data.dfp + ";" + data.expireAt + ";" + data.ttl + ";" + currentTimeMillis;
                PrefsStore.instance.set(storage.context, "SP_KEY_NEW_FP", fingerprint);
                PrefsStore.instance.set(storage.context, "SP_KEY_SMID", data.smid);
            }
            if (storage.context != null) {
                String json = null;
                try {
                    // These keys match the ones parseDfp reads. A JSONException leaves json null,
                    // so the file is skipped and the error is recorded and pinged back instead.
                    JSONObject object = new JSONObject();
                    object.put("dfp", data.dfp);
                    object.put("exp_time", data.expireAt);
                    object.put("ttl", data.ttl);
                    object.put("last_time", currentTimeMillis);
                    json = object.toString();
                } catch (JSONException e) {
                    FpDebugLog.log("fpa", e.getMessage());
                    FingerPrintUtils.recordError(storage.context, data.dfp, 3,
                            "convert date to Json exception" + e.getMessage());
                    FingerPrintPingBackManager.sendWithSaveDfpError("fingerprint", "",
                            "convert date to Json exception" + e.getMessage());
                }
                if (json != null) {
                    // 以Base64写入finger目录下的fingerprint文件
                    String dirPath = storage.context.getFilesDir() + File.separator + "finger";
                    // NO_WRAP keeps the encoding on one line, which readDfpFromFile reads with a
                    // single readLine.
                    FingerPrintUtils.writeFile(storage.context, dirPath, "fingerprint",
                            Base64.encodeToString(json.getBytes(), Base64.NO_WRAP), false);
                }
            }
            FingerPrintPingBackManager.sendDimenError();
        }
        if (callback != null) {
            if (data != null) {
                callback.onSuccess(data.dfp);
            } else {
                // A null result is reported as a failure, not as a success with null.
                owner.notifyFailure(callback, "empty dfp result");
            }
        }
    }

    @Override
    public void onFailure(String errMsg) {
        DfpRequester.requesting = false;
        owner.notifyFailure(callback, errMsg);
    }
}
