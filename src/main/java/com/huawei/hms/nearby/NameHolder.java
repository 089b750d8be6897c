/*
 * Mutable holder for one name string, read and written through plain accessors.
 */
package com.huawei.hms.nearby;

/**
 * Holds a single name.
 */
public class NameHolder {
    public String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
