/*
 * Holds one shareable local item: its type, name, size, path, thumbnail and the ids used when
 * sharing it. AmoebaDevice sorts and counts these by getMediaTypeCode and fills clientId with a
 * share URL; ResourceData copies them into transfer records.
 */
package com.iqiyi.amoeba.sdk.device;

import android.graphics.Bitmap;

import com.iqiyi.amoeba.sdk.util.DirUtils;

public class MediaItem {

    public enum Protocol {
        HTTP, KCP, BLUETOOTH, HMS_NEARBY
    }

    public String shareId = "";
    public String resourceId = "";
    public String clientId = "";
    public String cacheKey = "";
    public Object payload;
    public int itemCount = 0;
    public String mediaType = "file";
    public String displayName = "";
    public long size = 0;
    public String path = "";
    public Protocol protocol = Protocol.HTTP;
    public Bitmap thumbnail = null;
    public String artist = "";
    public String duration = "";
    public boolean selected = false;

    public String parsedPath = "";

    public MediaItem() {
    }

    public MediaItem(String mediaType, String displayName, long size, String path, Bitmap thumb) {
        this.mediaType = mediaType;
        this.displayName = displayName;
        this.size = size;
        this.path = path;
        this.thumbnail = thumb;
    }

    /**
     * Only for folder items: replaces size with the directory total and stores the file count and
     * the JSON summary; any other type is left unchanged.
     */
    public void parseFolder() {
        if (mediaType.equals("folder")) {
            DirUtils.DirInfo dirInfo = DirUtils.summarizeDir(path);
            this.parsedPath = dirInfo.json.toString();
            this.itemCount = dirInfo.fileCount;
            this.size = dirInfo.totalSize;
        }
    }

    /**
     * Sort rank: video 0, audio 1, image 2, anything else 3.
     */
    public int getMediaTypeCode() {
        switch (mediaType) {
            case "video":
                return 0;
            case "audio":
                return 1;
            case "image":
                return 2;
        }
        return 3;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
