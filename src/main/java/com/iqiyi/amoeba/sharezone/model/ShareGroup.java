/*
 * Plain data holder that groups a list of media items under a display name and a path, all
 * publicly mutable.
 */
package com.iqiyi.amoeba.sharezone.model;

import com.iqiyi.amoeba.sdk.device.MediaItem;

import java.util.List;

public class ShareGroup {
    public String name;
    public List<MediaItem> files;
    public String path;

    public ShareGroup(String name, String path, List<MediaItem> files) {
        this.name = name;
        this.files = files;
        this.path = path;
    }
}
