// Stand-in for the HMS Core SDK (Huawei repository only, not on Maven Central); plain working replacement.
package com.huawei.hms.nearby;

/**
 * Holds the API key the app registers for Nearby.
 */
public class NearbyApiContext {
    private static final NearbyApiContext INSTANCE = new NearbyApiContext();
    private String apiKey;

    public static NearbyApiContext getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
