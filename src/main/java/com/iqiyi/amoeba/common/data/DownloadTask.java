/*
 * Describes one media file as a Parcelable: path, type code, size, duration text, timing fields, a
 * cached thumbnail and several flags. Some flags are derived when a value is set: setPath computes
 * the camera flag, and setDurationText computes the short and long video flags. Display helpers
 * build names from the name or the path, and the size text is formatted once from the byte size
 * and then cached. writeToParcel and the Parcel constructor must list the same fields in the same
 * order; the thumbnail, isFolder and recent fields are not written.
 */
package com.iqiyi.amoeba.common.data;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.iqiyi.amoeba.common.util.MediaFileUtils;
import com.iqiyi.amoeba.common.util.StringUtil;

public class DownloadTask implements Parcelable {

    Long id;
    private String path;
    private int type;
    private long size;
    private String duration;
    private String url;
    private String name;
    private String sizeText;
    private String savePath;
    private long modifyTime;
    private int status;
    private int quality;
    private String format;
    private long playCount;
    private String dir;
    private long sortTime;
    private long playTime;
    private long pos;

    private String extra;
    private String alias;//别名
    /**
     * Public and also reachable through getOrder/setOrder, so both routes change the same value.
     */
    public long order;
    private boolean completed;

    /**
     * Held only in memory; the parcel methods do not write it.
     */
    private Bitmap thumbnail;
    public boolean checked;
    private boolean camera;
    private boolean longVideo;
    private boolean shortVideo;
    /** A folder entry of a shared list; not stored. */
    public boolean isFolder;
    /** Found among the recent files by the last scan; not stored. */
    private boolean recent;

    /**
     * Takes camera, longVideo and shortVideo as given, so they are not recomputed from path or
     * duration the way setPath and setDurationText would.
     */
    public DownloadTask(Long id, String path, int type, long size, String duration, String url, String name, String sizeText, String savePath, long modifyTime, int status, int quality, String format, long playCount, String dir, long sortTime, long playTime, long pos, String extra, String alias, boolean checked, long order, boolean completed, boolean camera, boolean longVideo, boolean shortVideo) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.size = size;
        this.duration = duration;
        this.url = url;
        this.name = name;
        this.sizeText = sizeText;
        this.savePath = savePath;
        this.modifyTime = modifyTime;
        this.status = status;
        this.quality = quality;
        this.format = format;
        this.playCount = playCount;
        this.dir = dir;
        this.sortTime = sortTime;
        this.playTime = playTime;
        this.pos = pos;
        this.extra = extra;
        this.alias = alias;
        this.checked = checked;
        this.order = order;
        this.completed = completed;
        this.camera = camera;
        this.longVideo = longVideo;
        this.shortVideo = shortVideo;
    }

    public DownloadTask() {
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    /**
     * Also sets camera when StringUtil.contains finds "DCIM/Camera/" in the path, for example in
     * "/storage/emulated/0/DCIM/Camera/x.jpg".
     */
    public void setPath(String path) {
        this.path = path;

        camera = StringUtil.contains(path, Environment.DIRECTORY_DCIM + "/Camera/");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name becomes "", and type 1 appends ".apk", so a type 1 task named "game" gives
     * "game.apk".
     */
    public String getFileName() {
        String filename = name == null ? "" : name;
        if (type == 1) {
            filename = filename + ".apk";
        }

        return filename;
    }

    /**
     * For types other than 1, takes the text after the last slash, so "/sdcard/a.mp4" gives
     * "a.mp4". A path with no slash, or with its only slash at index 0, falls back to getFileName.
     * The path must not be null for types other than 1.
     */
    public String getDisplayName() {
        String displayName;
        if (type == 1) {
            displayName = name + ".apk";
        } else {
            int pos = path.lastIndexOf("/");
            displayName = pos > 0 ? path.substring(pos + 1) : getFileName();
        }

        return displayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Formats the byte size on the first call when no text is set and caches the result. A later
     * setSize does not change the text unless setSizeText clears it first.
     */
    public String getSizeText() {
        if (sizeText == null || sizeText.isEmpty()) {
            sizeText = MediaFileUtils.formatFileSize(size);
        }

        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getDurationText() {
        return duration;
    }

    /** The duration text as milliseconds; 0 when it is not a number. */
    public long getDurationMillis() {
        try {
            return Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isRecent() {
        return recent;
    }

    public void setRecent(boolean recent) {
        this.recent = recent;
    }

    /**
     * Parses the duration as milliseconds and divides by 1000, so "90500" gives 90. Text that is
     * null or not a number gives Integer.MAX_VALUE instead of 0.
     */
    public long getDurationSeconds() {
        try {
            return Long.valueOf(duration) / 1000;
        } catch (Exception e) {}

        return Integer.MAX_VALUE;
    }

    /**
     * Short means 15 seconds or less, and long means 2400 seconds (40 minutes) or more. For
     * example, "20000" gives 20 seconds, which is neither. Text that does not parse clears both
     * flags.
     */
    public void setDurationText(String duration) {
        this.duration = duration;

        try {
            // duration is in milliseconds
            long seconds = Long.valueOf(duration) / 1000;
            shortVideo = seconds <= 15;
            longVideo = seconds >= 40 * 60;
        } catch (Exception e) {
            shortVideo = false;
            longVideo = false;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public long getSortTime() {
        return sortTime;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public long getPos() {
        return pos;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCamera() {
        return camera;
    }

    public boolean isLongVideo() {
        return longVideo;
    }

    public boolean isShortVideo() {
        return shortVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue lets a null id survive the round trip, which writeLong could not do.
        dest.writeValue(this.id);
        dest.writeString(this.path);
        dest.writeInt(this.type);
        dest.writeLong(this.size);
        dest.writeString(this.duration);
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.sizeText);
        dest.writeString(this.savePath);
        dest.writeLong(this.modifyTime);
        dest.writeInt(this.status);
        dest.writeInt(this.quality);
        dest.writeString(this.format);
        dest.writeLong(this.playCount);
        dest.writeString(this.dir);
        dest.writeLong(this.sortTime);
        dest.writeLong(this.playTime);
        dest.writeLong(this.pos);
        dest.writeString(this.extra);
        dest.writeString(this.alias);
        // Booleans go out as one byte each, 1 or 0, and the Parcel constructor reads any non-zero
        // byte as true.
        dest.writeByte(checked ? (byte) 1 : (byte) 0);
        dest.writeLong(this.order);
        dest.writeByte(completed ? (byte) 1 : (byte) 0);
        dest.writeByte(camera ? (byte) 1 : (byte) 0);
        dest.writeByte(longVideo ? (byte) 1 : (byte) 0);
        dest.writeByte(shortVideo ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; moving or adding a field on only
     * one side shifts every later read.
     */
    protected DownloadTask(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.path = in.readString();
        this.type = in.readInt();
        this.size = in.readLong();
        this.duration = in.readString();
        this.url = in.readString();
        this.name = in.readString();
        this.sizeText = in.readString();
        this.savePath = in.readString();
        this.modifyTime = in.readLong();
        this.status = in.readInt();
        this.quality = in.readInt();
        this.format = in.readString();
        this.playCount = in.readLong();
        this.dir = in.readString();
        this.sortTime = in.readLong();
        this.playTime = in.readLong();
        this.pos = in.readLong();
        this.extra = in.readString();
        this.alias = in.readString();
        this.checked = in.readByte() != 0;
        this.order = in.readLong();
        this.completed = in.readByte() != 0;
        this.camera = in.readByte() != 0;
        this.longVideo = in.readByte() != 0;
        this.shortVideo = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild tasks from a Parcel and to make typed
     * arrays.
     */
    public static final Creator<DownloadTask> CREATOR = new Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };
}
