/*
 * Lists the send targets with integer codes; fromCode scans values() for a matching code and
 * returns ANDROID when none matches, e.g. for 7.
 */
package com.iqiyi.amoeba.send;

public enum SendType {
    ANDROID(0), IOS(1), WEB(2);

    public int code;

    private SendType(int code) {
        this.code = code;
    }

    public static SendType fromCode(int codeValue) {
        for (SendType item : values()) {
            if (item.code == codeValue) {
                return item;
            }
        }
        return SendType.ANDROID;
    }

    public int getCode() {
        return this.code;
    }
}
