/*
 * Holds the parsed cloud configuration: a version string and a map from app id to KeyInfo.
 * CloudConfigCallback builds it from the decrypted JSON.
 */
package fingerprint.cloud;

import fingerprint.model.BaseModel;

import java.util.HashMap;

public class CloudConfig extends BaseModel {
    public String version;
    public HashMap<String, KeyInfo> keys;
    public CloudConfig(String version, HashMap<String, KeyInfo> keys) {
        this.version = version;
        this.keys = keys;
    }
    /**
     * One entry of the keys map, read from the JSON fields ofs, pkg and erp. optString gives an
     * empty string and optInt gives 0 when a field is absent.
     */
    public static class KeyInfo {
        public String offset;
        public String packageName;
        public int erpLevel;
        public KeyInfo(String offset, String packageName, int erpLevel) {
            this.offset = offset;
            this.packageName = packageName;
            this.erpLevel = erpLevel;
        }
    }
}
