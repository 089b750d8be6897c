/*
 * Categories of files, each paired with a fixed integer code.
 */
package com.iqiyi.amoeba.ui;

public enum FileType {
    OTHER(0), IMAGE(1), AUDIO(2), VIDEO(3), APP(4), FOLDER(5);
    public int code;

    private FileType(int code) {
        this.code = code;
    }
}
