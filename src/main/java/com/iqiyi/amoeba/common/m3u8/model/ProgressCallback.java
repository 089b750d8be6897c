/*
 * Extends the end callbacks with start, overall progress and per-segment progress reports.
 */
package com.iqiyi.amoeba.common.m3u8.model;

public interface ProgressCallback extends BaseCallback {
    void onStart();

    void onProgress(long current);

    void onSegmentProgress(long current, int segIndex, int totalSegments, long totalBytes);
}
