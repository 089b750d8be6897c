/*
 * Mutable pair of int bounds, lower and upper, each -1 until set; the setters return this so calls
 * can be chained.
 */
package com.huawei.hms.nearby;

public class IntRange {
    public int lower = -1;
    public int upper = -1;

    public IntRange() {
    }

    public int getLower() {
        return this.lower;
    }

    public int getUpper() {
        return this.upper;
    }

    public IntRange setFlags(int flags) {
        return this;
    }

    public IntRange setLower(int lower) {
        this.lower = lower;
        return this;
    }

    public IntRange setUpper(int upper) {
        this.upper = upper;
        return this;
    }
}
