package com.iqiyi.amoeba.common.download;

import java.util.ArrayList;
import java.util.List;

/**
 * A file of a cloud drive page, as the page script reports it: its name, size, the address to
 * fetch it from (and mirror addresses), the cookie and drive config the request needs, and
 * whether it can be played online.
 */
public class CloudFileInfo {
    public String url;
    public String cookie;
    public String name;
    public long size;
    public boolean playable;
    /** The user asked to play the file rather than download it. */
    public boolean videoPlay;
    public String cloudCfg;
    public List<String> urls = new ArrayList<>();

    public CloudFileInfo() {
    }

    public CloudFileInfo(CloudFileInfo other) {
        url = other.url;
        cookie = other.cookie;
        name = other.name;
        size = other.size;
        playable = other.playable;
        videoPlay = other.videoPlay;
        cloudCfg = other.cloudCfg;
        urls = new ArrayList<>(other.urls);
    }
}
