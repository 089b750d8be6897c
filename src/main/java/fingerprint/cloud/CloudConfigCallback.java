/*
 * Turns the cloud-switch HTTP response into a CloudConfig and reports it to a ResultCallback2.
 * onSuccess parses the body with Gson and stores the selected dfp config and its parsed IP list in
 * CloudManager's static fields. It then Base64-decodes and AES-decrypts the Android config string,
 * keeps the plaintext bytes in CloudManager.configBytes, and reads the version and keys from that
 * JSON. onError forwards only the message as a failure.
 */
package fingerprint.cloud;

import android.util.Base64;

import app.fingerprint.device.AesDecryptor;
import app.fingerprint.device.ObjectUtils;

import com.google.gson.Gson;
import com.velreren.security.fingerprint.network.CloudConfigBean;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import fingerprint.url.UrlConfig;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudConfigCallback implements RequestListener {
    public final FingerPrintHttp.ResultCallback2 callback;

    public CloudConfigCallback(FingerPrintHttp.ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        FingerPrintHttp.ResultCallback2<CloudConfig> cb = this.callback;
        Gson gson = new Gson();
        CloudConfigBean bean = gson.fromJson(response, CloudConfigBean.class);
        // The domestic config is read first and replaced by the i18 one in the international
        // environment, so dfpConfig can end up null even when the domestic config exists.
        CloudManager.dfpConfig = bean.getContent().getDfp_config();
        if (UrlConfig.isInternational()) {
            CloudManager.dfpConfig = bean.getContent().getI18_dfp_config();
        }
        if (CloudManager.dfpConfig != null && CloudManager.dfpConfig.getSign_ips() != null) {
            // The sign IPs are parsed into a list here so that DfpRetryCallback can later pick a
            // fallback host from CloudManager.dfpConfig.
            CloudManager.dfpConfig.setIpsList(ObjectUtils.parseJsonStringList(CloudManager.dfpConfig.getSign_ips()));
        }

        // With no dfp config, the caller gets a failure.
        if (CloudManager.dfpConfig != null) {
            String configAndroid = CloudManager.dfpConfig.getRealCloudConfigAndroid();
            if (configAndroid != null && !configAndroid.isEmpty()) {
                // Decode first, then decrypt; the plaintext is trimmed before JSON parsing so
                // surrounding whitespace does not break it.
                byte[] bytes = AesDecryptor.decrypt(Base64.decode(configAndroid.getBytes(), Base64.NO_WRAP));
                String configStr = new String(bytes).trim();
                CloudManager.configBytes = configStr.getBytes();
                JSONObject json = null;
                try {
                    json = new JSONObject(configStr);
                } catch (JSONException e) {
                    FpDebugLog.log(e.getMessage());
                    cb.onFailure(e.getMessage());
                    return;
                }
                String version = json.optString("ver");
                JSONObject keysJson = json.optJSONObject("keys");
                if (keysJson == null) {
                    // A missing or non-object keys field still counts as success, with a null keys
                    // map.
                    cb.onSuccess(new CloudConfig(version, null));
                } else {
                    Iterator<String> iterator = keysJson.keys();
                    HashMap<String, CloudConfig.KeyInfo> keys = new HashMap<String, CloudConfig.KeyInfo>();
                    while (iterator.hasNext()) {
                        String appId = iterator.next();
                        JSONObject keyObj = keysJson.optJSONObject(appId);
                        // Values that are not JSON objects are skipped, so the map can hold fewer
                        // entries than keysJson.
                        if (keyObj == null) {
                            continue;
                        }
                        int erpLevel = keyObj.optInt("erp");
                        String pkgName = keyObj.optString("pkg");
                        String offset = keyObj.optString("ofs");
                        keys.put(appId, new CloudConfig.KeyInfo(offset, pkgName, erpLevel));
                    }
                    cb.onSuccess(new CloudConfig(version, keys));
                }
            } else {
                cb.onFailure("REQUEST_CLOUD_ANDROID_CONFIG_NULL");
            }
        } else {
            cb.onFailure("REQUEST_CLOUD_ANDROID_CONFIG_NULL");
        }

    }

    @Override
    public void onError(int code, String message) {
        // The HTTP code is not passed on.
        callback.onFailure(message);
    }
}
