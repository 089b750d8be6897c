/*
 * Extends the end callbacks with delivery of a parsed M3u8Info result.
 */
package com.iqiyi.amoeba.common.m3u8.model;

public interface ParseCallback extends BaseCallback {
    void onParsed(M3u8Info m3u8Info);
}
