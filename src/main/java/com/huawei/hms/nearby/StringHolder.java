/*
 * A mutable box around one String, null until setValue is called.
 */
package com.huawei.hms.nearby;

public class StringHolder {
    public String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
