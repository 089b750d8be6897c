/*
 * Builds the parameter map for a dfp sign request. buildHttpParams reads the stored dfp from
 * preferences and then from a file, caches environment info in envInfo, and takes the cloud
 * version from CloudManager. It signs the concatenation of local fingerprint, old dfp, cloud
 * version, env info and a fixed suffix through Protect.getQdsf. ResultCallback2 is the
 * success-or-failure callback type the cloud request classes report through.
 */
package fingerprint.cloud;

import android.content.Context;

import app.fingerprint.device.LocalFingerprint;

import com.velreren.Protect;
import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import fingerprint.error.SignException;
import fingerprint.storage.FingerPrintStorage;
import fingerprint.url.UrlConfig;

import java.util.HashMap;
import java.util.Map;

public class FingerPrintHttp {
    /**
     * Process-wide cache, fetched again only while it is null or empty.
     */
    public static String envInfo;

    public interface ResultCallback2<T> {
        void onSuccess(T result);

        void onFailure(String errMsg);
    }

    public static Map<String, Object> buildHttpParams(Context context, boolean reportOnly, boolean isRetry) {
        String oldDfp;
        FingerPrintStorage fingerPrintStorage;
        String storedDfp;
        // A null context gives an empty old dfp; a SignException, or null from both stores, also
        // gives an empty string.
        if (context == null) {
            oldDfp = "";
        } else {
            fingerPrintStorage = new FingerPrintStorage(context);
            try {
                storedDfp = fingerPrintStorage.readDfpFromPrefs(false);
                if (storedDfp == null) {
                    storedDfp = fingerPrintStorage.readDfpFromFile(false);
                }
                if (storedDfp == null) {
                    storedDfp = "";
                }
            } catch (SignException e) {
                storedDfp = "";
            }
            oldDfp = storedDfp;
        }
        // envInfo is cached process-wide after its first non-empty value, so reportOnly affects
        // only that first build.
        if (envInfo == null || envInfo.isEmpty()) {
            envInfo = FingerPrintManager.getInstance().getEnvInfo(context, reportOnly);
        }
        String cloudVersion = "";
        if (CloudManager.cloudConfig != null) {
            cloudVersion = CloudManager.cloudConfig.version;
        }
        String localFingerprint = LocalFingerprint.getLocalFingerprint(context);
        // In SHUMEI and international environments the local fingerprint is blanked in both the
        // signature source and the lfp parameter.
        if (UrlConfig.isShumei() || UrlConfig.isInternational()) {
            localFingerprint = "";
        }
        // The signature covers exactly this concatenation in this order, so changing any part or
        // its position changes sig.
        String signSource = localFingerprint + oldDfp + cloudVersion + envInfo + "ANDROID6.02";
        String sign = "";
        try {
            sign = Protect.getQdsf(context, 20L, signSource);
        } catch (Throwable tr) {
            FpDebugLog.log(tr.getMessage());
        }
        FpDebugLog.log("FingerPrintHttpManager---->", "sig qdsf is : " + sign);
        FpDebugLog.log("FingerPrintHttpManager---->", "buildHttpRequest:oldDfp " + oldDfp);
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("dfp", oldDfp);
        hashMap.put("lfp", localFingerprint);
        hashMap.put("dim", envInfo);
        hashMap.put("ver", "6.0");
        hashMap.put("plat", "ANDROID");
        hashMap.put("sig", sign);
        hashMap.put("cid", cloudVersion);
        hashMap.put("sw_sig", String.valueOf(2));
        return hashMap;
    }
}
