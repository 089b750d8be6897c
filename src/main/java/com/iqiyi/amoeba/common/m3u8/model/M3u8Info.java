package com.iqiyi.amoeba.common.m3u8.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed m3u8 playlist: its segments (a key entry has index -1), durations and sizes.
 */
public class M3u8Info {
    private String baseUrl;
    private final List<TsSegment> segments = new ArrayList<>();
    /** Url (or local path) of the first media segment. */
    public String firstUrl;
    /** Sum of the #EXTINF durations, in seconds. */
    public float totalDuration;
    /** Duration of the first segments whose sizes were fetched. */
    public float previewDuration;
    /** Bytes of the sampled segments. */
    public long totalSize;
    /** Size of the whole playlist, estimated from the samples or summed from local segment files. */
    public long estimatedSize;
    /** The playlist carries an #EXT-X-KEY. */
    public boolean encrypted;
    public boolean parseFailed;
    /** The playlist text with full segment urls. */
    public String content;
    /** The playlist text pointing at the local segment folder. */
    public String localContent;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public List<TsSegment> getSegments() {
        return segments;
    }

    public void addSegment(TsSegment segment) {
        segments.add(segment);
    }
}
