/*
 * Holds the sharing options: whether sharing is on, whether the device can be discovered, a count
 * limit, one key name and value pair, a tag and a busy flag. A new instance starts discoverable,
 * not busy and disabled.
 */
package com.iqiyi.amoeba.sdk.device;

public class ShareSettings {
    private boolean enabled = false;
    private boolean discoverable = true;
    private int maxCount = 0;
    private String keyName = "";
    private String keyValue = "";
    private String tag = "";
    private boolean busy = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }

    /**
     * Sets name and value together so the pair always belongs together.
     */
    public void setKey(String name, String value) {
        this.keyName = name;
        this.keyValue = value;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isDiscoverable() {
        return discoverable;
    }

    public void setDiscoverable(boolean discoverable) {
        this.discoverable = discoverable;
    }
}
