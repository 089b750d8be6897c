/*
 * Holds the caller identity and locale fields that requests share: app id, API key, region, uid,
 * package name and app version. Each has a plain setter and stays public, and uid is 0 until set.
 */
package com.huawei.hms.nearby.message;

public class BaseRequest {
    public String appId;
    public String apiKey;
    public String region;

    public int uid;

    public String pkgName;

    public String cpAppVersion;

    public void setUid(int val) {
        uid = val;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCpAppVersion(String appVersion) {
        cpAppVersion = appVersion;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setApiKey(String key) {
        apiKey = key;
    }
}
